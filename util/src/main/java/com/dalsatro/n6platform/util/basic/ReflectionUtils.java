/*
 * Reflection helpers that find bean-style accessors on a class and call them, with checked
 * reflection failures rethrown as RuntimeException. getBeanMethodMap collects public getters and
 * setters into a map keyed by method name or property name. fillInstanceFromMap pairs such a map
 * with a key-value map and calls the matching setters through invokeMethod. getPropertyName
 * derives the property key that both steps share. The invoke and constructor helpers open access
 * for a single call and restore the previous accessible flag afterwards.
 */
package com.dalsatro.n6platform.util.basic;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReflectionUtils {

 /**
  * Walks every public method, inherited ones included, so getClass is picked up and, with property
  * names, appears under the key class. The parameter-annotation array has one entry per parameter,
  * so a getter must start with get or is and take no parameters, while a setter must start with
  * set and take exactly one. The length checks guarantee a character after the prefix for
  * getPropertyName. When two methods produce the same key, the later one in getMethods order
  * overwrites the earlier.
  */
 public static Map<String,Method> getBeanMethodMap(Class<?> aClass,
                                                   boolean getters,
                                                   boolean setters,
                                                   boolean usePropertyNames,
                                                    Collection<Class<? extends Annotation>> excludeAnnotations){
    AssertionUtils.notNull(aClass,"class");
    Map<String,Method> map = new HashMap<>();
    for(Method method : aClass.getMethods()) {
      boolean excludeMethod = false;
      // A method carrying any annotation type listed in excludeAnnotations is skipped entirely; a
      // null or empty collection excludes nothing.
      if(excludeAnnotations != null && !excludeAnnotations.isEmpty()){
        Annotation[] annotations = method.getAnnotations();
        if(annotations != null && annotations.length > 0){
          for(Annotation annotation :annotations){
            if(excludeAnnotations.contains(annotation.annotationType())){
              excludeMethod = true;
              break;
            }
          }
        }
      }

      if(!excludeMethod){
        Annotation[] annotations = method.getAnnotations();
        // oldName is read reflectively from any annotation whose simple name is Field; if that
        // lookup or the call throws, it stays empty and no alias key is added.
        String oldName ="";
        if(annotations != null) {
          for (Annotation annotation : annotations) {
            if ("Field".equals(annotation.annotationType().getSimpleName())) {
              try {
                oldName = (String) annotation.annotationType().getMethod("oldName").invoke(annotation);
              } catch (Exception e) {

              }
            }
          }
        }
        if(getters  && method.getName().startsWith("get")  && method.getParameterAnnotations().length == 0
            && (!usePropertyNames || method.getName().length() > 3)){
          map.put(usePropertyNames ? getPropertyName(method) : method.getName(), method);
          if(!oldName.isEmpty()){
            // Registers the same method under an alias: with property names the alias is oldName
            // itself, otherwise it is the prefix plus oldName with its first letter upper-cased,
            // so oldName total becomes getTotal.
            map.put(usePropertyNames ? oldName :  "get" + oldName.substring(0, 1).toUpperCase() + oldName.substring(1), method);
          }
        }
        if(getters && method.getName().startsWith("is")  && method.getParameterAnnotations().length == 0
            && (!usePropertyNames || method.getName().length() > 2)){
          map.put(usePropertyNames ? getPropertyName(method) : method.getName(), method);
          if(!oldName.isEmpty()){
            map.put(usePropertyNames ? oldName :  "is" + oldName.substring(0, 1).toUpperCase() + oldName.substring(1), method);
          }
        }
        if (setters && method.getName().startsWith("set")  && method.getParameterAnnotations().length == 1
            && (!usePropertyNames || method.getName().length() > 3)) {
          map.put(usePropertyNames ? getPropertyName(method) : method.getName(), method);
          if(!oldName.isEmpty()){
            map.put(usePropertyNames ? oldName :  "set" + oldName.substring(0, 1).toUpperCase() + oldName.substring(1), method);
          }
        }
      }

    }
    return map;
  }

  /**
   * Fill an instance from a map
   * @param instance Instance to set
   * @param map Key value properties
   * @param propertyToSetter Key -> setter methods
   * @param <T> Resulting type
   * @return Entity with values set.
   */
  public static <T> T fillInstanceFromMap(T instance,
                                          Map<String, Object> map,
                                          Map<String, Method> propertyToSetter){
    // Entries whose key has no setter are ignored. Each value is passed as the single argument,
    // because an Object-typed value given to the varargs parameter is wrapped in a one-element
    // array.
    for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
      Method method =  propertyToSetter.get(stringObjectEntry.getKey());
      Object value = stringObjectEntry.getValue();
      if(method != null) {
        invokeMethod(instance, method, value);
      }
    }
    return instance;
  }

  /**
   * Strips the get, set or is prefix and lower-cases the next character, so getFooBar gives fooBar
   * and isActive gives active; any other name throws. A name equal to the bare prefix throws
   * StringIndexOutOfBoundsException from charAt.
   */
  public static String getPropertyName(Member method) {
    int index;
    if (method.getName().startsWith("get") || method.getName().startsWith("set")) {
      index = 3;
    } else if (method.getName().startsWith("is")) {
      index = 2;
    } else {
      throw new RuntimeException("Method does not represent a property " + method.getName());
    }
    return Character.toLowerCase(method.getName().charAt(index)) + method.getName().substring(index + 1);
  }

  public static Map<String, Method> getBeanMethodMap(Class<?> aClass,
                                                     boolean getters,
                                                     boolean setters,
                                                     boolean usePropertyNames) {
    // Same as the five-argument form with no annotations excluded.
    return getBeanMethodMap(aClass, getters, setters, usePropertyNames, Collections.<Class<? extends Annotation>> emptyList());
  }

  public static Class<?> forName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static Object newInstance(Class<?> clazz) {
    try {
      return clazz.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }

  public static Object newInstance(String name) {
    try {
      return newInstance(Class.forName(name));
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Finds only a no-argument method declared directly on clazz, not an inherited one.
   */
  public static Method getDeclaredMethod(Class<?> clazz, String name)  {
    try {
      return clazz.getDeclaredMethod(name);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Method " + name + " in " + clazz.getCanonicalName() + " not found", e);
    }
  }

  public static <T> T newInstanceFromDefaultConstructor(Class<T> clazz,
                                                        Constructor<?> constructor) {
    // The previous accessible flag is saved so the finally block can restore it whether or not the
    // call succeeds; clazz is used only in the error message.
    boolean accessible = constructor.isAccessible();
    try {
      constructor.setAccessible(true);
      return (T) constructor.newInstance();
    } catch (Throwable t) {
      throw new RuntimeException("Default constructor in " + clazz.getCanonicalName() + " could not be invoked", t);
    } finally {
      constructor.setAccessible(accessible);
    }
  }

  public static <T> T invokeMethod(Object instance, Method method) {
    boolean isAccessible = method.isAccessible();
    try {
      method.setAccessible(true);
      return (T) method.invoke(instance);
    } catch (InvocationTargetException e) {
      // Uses the exception thrown by the invoked method itself as the cause, falling back to
      // getCause when no target is recorded.
      throw new RuntimeException("Could not invoke method " + method.getName() + " in " + method.getDeclaringClass().getSimpleName(),
          e.getTargetException() == null ? e.getCause() : e.getTargetException());
    } catch (Throwable t) {
      throw new RuntimeException("Could not invoke method " + method.getName() + "() in " + method.getDeclaringClass().getCanonicalName(), t);
    } finally {
      method.setAccessible(isAccessible);
    }
  }


  public static <T> T invokeMethod(Object instance, Method method, Object... args) {
    boolean isAccessible = method.isAccessible();
    try {
      method.setAccessible(true);
      return (T) method.invoke(instance, args);
    } catch (InvocationTargetException e) {
      throw new RuntimeException("Could not invoke method " + method.getName() + " in " + method.getDeclaringClass().getSimpleName() +
          " with value " + Arrays.toString(args),
          e.getTargetException() == null ? e.getCause() : e.getTargetException());
    } catch (Throwable t) {
      throw new RuntimeException("Could not invoke method " + method.getName() + "() in " + method.getDeclaringClass().getCanonicalName(), t);
    } finally {
      method.setAccessible(isAccessible);
    }
  }


}
