package com.dalsatro.n6platform.server.core.lifecycle;

/**
 * This interface should be implemented by 
 * {@link LifeCycleComponent} that have dependencies on
 * other {@link LifeCycleComponent}.
 * 
 * The reason for providing this interface 
 * is removing {@link LifeCycleDependencies} dependency
 * to {@link LifeCycleComponent} interface and making this
 * dependency optional.
 * 
 * <b>Note:</b> If there is no need 
 * for providing dependencies there is no need 
 * to implement this interface by component
 */
public interface DependentComponent {
    
    /**
     * Gets {@link LifeCycleDependencies} on different startup and shutdown phases
     * 
     * @return dependencies of required for startup or shutdown of {@link LifeCycleComponent}
     */
    public LifeCycleDependencies getDependencies();
}
