/*
 * Indexes the module info of each exposed module, in module list order, both by module and by jar
 * location. A class can then be traced to its module through the jar it was loaded from. ClassInfo
 * for a class is produced through the memoizer from that lookup.
 */
package com.dalsatro.n6platform.server.core.config.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ClassInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.util.basic.FileUtils;
import com.dalsatro.n6platform.util.cache.Memoizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the module info provider that caches found information for
 * faster lookup.
 */
@Singleton
public class ModuleInfoProviderImpl implements ModuleInfoProvider
{
	private final List<ModuleInfo> moduleInfoList = new ArrayList<>();
	private final Map<N6Module, ModuleInfo> moduleInfoForN6Module = new HashMap<>();
	private final Map<String, ModuleInfo> moduleInfoForJarLocation = new HashMap<>();

	private final Memoizer<Class<?>, ClassInfo> memoizer = new Memoizer<>(classFromModule -> new ClassInfo(
	        getModuleInfo(classFromModule),
	        classFromModule));

	@Inject
	public ModuleInfoProviderImpl(ModuleConfiguration moduleConfiguration)
	{
		moduleConfiguration.getModules().stream().filter(N6Module::expose).forEach(n6Module ->
		{
			ModuleInfo moduleInfo = n6Module.getModuleInfo();
			moduleInfoList.add(moduleInfo);
			// indexOf returns the first equal entry, which for distinct infos is the position just
			// appended: 0 for the first exposed module.
			moduleInfo.setIndex(moduleInfoList.indexOf(moduleInfo));
			moduleInfoForN6Module.put(n6Module, moduleInfo);
			// If two modules share a jar location, this map keeps the later one.
			moduleInfoForJarLocation.put(moduleInfo.getJarLocation(), moduleInfo);
		});

	}

	@Override
	public ModuleInfo getModuleInfo(Class<?> classFromModule)
	{
		String jarLocation = FileUtils.getJarLocation(classFromModule);
		// Null for a class whose jar is not that of an exposed module.
		return moduleInfoForJarLocation.get(jarLocation);
	}

	@Override
    public ClassInfo getClassInfo(Class<?> classFromModule) {
        return classFromModule == null ? null : memoizer.compute(classFromModule);
    }

	public ModuleInfo getModuleInfo(N6Module n6Module)
	{
		return moduleInfoForN6Module.get(n6Module);
	}

	@Override
	public List<ModuleInfo> getModuleInfoList()
	{
		// Returns the internal list itself, not a copy.
		return moduleInfoList;
	}

	@Override
	public ModuleInfo getPrimaryModule()
	{
		// The first exposed module; throws IndexOutOfBoundsException when no module is exposed.
		return moduleInfoList.get(0);
	}

}
