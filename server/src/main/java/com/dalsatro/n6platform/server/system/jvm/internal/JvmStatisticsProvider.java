/*
 * Samples JVM and host metrics on each prepareSample call and writes them into the Column fields,
 * whose data the statistics framework reads through getColumns. The sampled values cover CPU and
 * GC time, heap, non-heap, direct and physical memory, process and system CPU load, file
 * descriptors, and disk space. The constructor looks up the direct buffer pool bean first and
 * registers the provider only when the enabled config is true. getCharts returns charts whose
 * Series point at the same Column objects and pick list entries by index. The order in which
 * prepareSample fills each list column must therefore match that column's labels and the Series
 * indexes.
 */
package com.dalsatro.n6platform.server.system.jvm.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Colors;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.Plot;
import com.dalsatro.n6platform.server.core.content.stats.Series;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRegistry;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsType;
import com.dalsatro.n6platform.util.basic.Guards;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;
import com.sun.management.VMOption;

import java.io.File;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Singleton
public class JvmStatisticsProvider implements StatisticsProvider {
	/**
	 * Filled by prepareSample with process CPU time in hundredths of a second, divided by the CPU
	 * count; cpuTimeMax gets the same value divided by 60.
	 */
	private final Column<Double> cpuTime = new Column<>("cpuTime", StatisticsType.SUM, Double.class, true)
			.exportToPrometheus(true);// in %
	private final Column<Double> cpuTimeMax = new Column<>("cpuTimeMax", StatisticsType.MAX, Double.class, true);

	private final Column<Double> gcTime = new Column<>("gcTime", StatisticsType.SUM, Double.class, true)
			.exportToPrometheus(true);// in %
	private final Column<Double> gcTimeMax = new Column<>("gcTimeMax", StatisticsType.MAX, Double.class, true);

	/**
	 * The three entries come from getMemoryValues: used, then committed minus used, then max minus
	 * committed, so they add up to the max. The "committed" entry is only the part not in use.
	 */
	private final Column<List> heap = new Column<>("heap", StatisticsType.MAX, List.class, false, null,
			List.of("used", "committed", "free")).exportToPrometheus(true);

	private final Column<List> nonHeap = new Column<>("nonHeap", StatisticsType.MAX, List.class, false, null,
			List.of("used", "committed", "free")).exportToPrometheus(true);
	private final Column<List> direct = new Column<>("direct", StatisticsType.MAX, List.class, false, null,
			List.of("used", "free")).exportToPrometheus(true);

	private final Column<List> physicalMemory = new Column<>("physicalMemory", StatisticsType.MAX, List.class, false, null,
			List.of("used", "free"));

	private final Column<Long> fileDescriptors = new Column<>("openFileDescriptors", StatisticsType.MAX, Long.class, false)
			.exportToPrometheus(true);
	private final Column<Long> maxFileDescriptors = new Column<>("maxFileDescriptors", StatisticsType.MAX, Long.class,
			false).exportToPrometheus(true);

	private final Column<Double> processLoad = new Column<>("processLoad", StatisticsType.SUM, Double.class, false);
	private final Column<Double> processLoadMax = new Column<>("processLoadMax", StatisticsType.MAX, Double.class, false);
	private final Column<Double> systemLoad = new Column<>("systemLoad", StatisticsType.SUM, Double.class, false);
	private final Column<Double> systemLoadMax = new Column<>("systemLoadMax", StatisticsType.MAX, Double.class, false);

	/**
	 * Entries are stored free first, then used, so disksChart reads Used at index 1 and Free at
	 * index 0; logDiskSpace follows the same order.
	 */
	private final Column<List> dataDiskSpace = new Column<>("dataTotalDiskSpace", StatisticsType.MAX, List.class, false,
			null, List.of("free", "used")).exportToPrometheus(true);
	private final Column<List> logDiskSpace = new Column<>("logTotalDiskSpace", StatisticsType.MAX, List.class, false,
			null, List.of("free", "used")).exportToPrometheus(true);

	/**
	 * getColumns returns this list, so any new Column must be added here as well as filled in
	 * prepareSample.
	 */
	private final List<Column<?>> list = Arrays.asList(cpuTime, cpuTimeMax, gcTime, gcTimeMax, heap, nonHeap, direct,
			fileDescriptors, maxFileDescriptors, processLoad, processLoadMax, systemLoad, systemLoadMax, dataDiskSpace,
			logDiskSpace, physicalMemory);

	private final Chart cpuChart = new Chart("server.Cpu",
			Arrays.asList(
					new Plot("CPU Load", "%", false, false,
							Arrays.asList(
									new Series("average", Colors.LIGHT_BLUE, cpuTime, 0, null, true),
									new Series("max", Colors.BLUE, cpuTimeMax, 0, null, false)
							)),
					new Plot("GC Load", "%", false, false, Arrays.asList(
							new Series("average", Colors.LIGHT_RED, gcTime, 0, null, true),
							new Series("max", Colors.RED, gcTimeMax, 0, null, false)
					)),
					new Plot("CPU Process and System Load", "%", false, false,
							Arrays.asList(
									new Series("Process load", Colors.LIGHT_BLUE, processLoad, 0, null, true),
									new Series("Process load max", Colors.BLUE, processLoadMax, 0, null, false),
									new Series("System load", Colors.LIGHT_GREEN, systemLoad, 0, null, true),
									new Series("System load max", Colors.GREEN, systemLoadMax, 0, null, false)
							))
			), "system", null, false);

	private final Chart memoryChart = new Chart("server.Memory",
			Arrays.asList(
					new Plot("Heap Memory", "bytes", true, false,
							Arrays.asList(
									new Series("Used", Colors.BLUE, heap, 0, null, false),
									new Series("Committed", Colors.YELLOW, heap, 1, null, false),
									new Series("Free", Colors.LIGHT_GREY, heap, 2, null, false)
							), Double.valueOf(0)),
					new Plot("Non Heap Memory", "bytes", true, false,
							Arrays.asList(
									new Series("Used", Colors.BLUE, nonHeap, 0, null, false),
									new Series("Committed", Colors.YELLOW, nonHeap, 1, null, false),
									new Series("Free", Colors.LIGHT_GREY, nonHeap, 2, null, false)
							), Double.valueOf(0)),
					new Plot("Direct Memory", "bytes", true, false,
							Arrays.asList(
									new Series("Used", Colors.BLUE, direct, 0, null, false),
									new Series("Free", Colors.LIGHT_GREY, direct, 1, null, false)
							)),
					new Plot("Physical Memory", "bytes", true, false,
							Arrays.asList(
									new Series("Used", Colors.BLUE, physicalMemory, 0, null, false),
									new Series("Free", Colors.LIGHT_GREY, physicalMemory, 1, null, false)
							))

			), "system", null, false);

	/**
	 * Unlike the other two charts, this one passes two extra constructor arguments.
	 */
	private final Chart disksChart = new Chart("server.Disks",
			Arrays.asList(
					new Plot("Data Disk Space", "bytes", true, false,
							Arrays.asList(
									new Series("Used", Colors.GREEN, dataDiskSpace, 1, null, false),
									new Series("Free", Colors.LIGHT_GREY, dataDiskSpace, 0, null, false)
							)),
					new Plot("Log Disk Space", "bytes", true, false,
							Arrays.asList(
									new Series("Used", Colors.BLUE, logDiskSpace, 1, null, false),
									new Series("Free", Colors.LIGHT_GREY, logDiskSpace, 0, null, false)
							)),
					new Plot("File Descriptors", null, true, false,
							Arrays.asList(
									new Series("Open", Colors.PURPLE, fileDescriptors, 0, null, false),
									new Series("Max", Colors.LIGHT_GREY, maxFileDescriptors, 0, null, false)
							))

			), "system", null, false, "Disks", null);

	private final ResourceProvider resourceProvider;

	@Inject
	public JvmStatisticsProvider(StatisticsRegistry statisticsRegistry,
								 ResourceProvider resourceProvider, @ModuleProperty("Server.webconsole.jvmStatisticsProvider.enabled") BooleanConfig enabled) {
        this.resourceProvider = resourceProvider;
		// Only the pool named "direct" is kept; prepareSample reads directMXBean on every sample.
		List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);

		for (BufferPoolMXBean pool : pools) {
			if ("direct".equals(pool.getName()))
				directMXBean = pool;
		}
		// When disabled, the provider is still constructed but never handed to the registry.
		if (enabled.get())
			statisticsRegistry.registerStatistics(this);
	}

	@Override
	public String getName() {
		return "server.Jvm";
	}

	@Override
	public List<Column<?>> getColumns() {
		return list;
	}

	/**
	 * Assigned once in the constructor from the platform buffer pools.
	 */
	BufferPoolMXBean directMXBean;

	@Override
	public void prepareSample() {
		long nCpus = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();

		com.sun.management.OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean)
				ManagementFactory.getOperatingSystemMXBean();
		// getProcessCpuTime is cumulative nanoseconds, and dividing by 1e7 gives hundredths of a
		// second. For example, 6e10 ns (60 s) on 4 CPUs gives 6e10 / 4e7 = 1500.
		double cpu = operatingSystemMXBean.getProcessCpuTime() / (1e7 * nCpus);
		cpuTime.setData(cpu);
		cpuTimeMax.setData(cpu / 60);

		double gcNow = 0.;
		// Collection times are in milliseconds and are summed across every collector the JVM
		// reports.
		for (GarbageCollectorMXBean gcMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			gcNow += gcMXBean.getCollectionTime();
		}

		// Milliseconds divided by 10 gives the same hundredths-of-a-second unit as the CPU figure.
		// For example, 3000 ms on 2 CPUs gives 3000 / 20 = 150.
		double gc = gcNow / (10. * nCpus);
		gcTime.setData(gc);
		gcTimeMax.setData(gc / 60);

		heap.setData(getMemoryValues(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()));
		nonHeap.setData(getMemoryValues(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()));

		// Free is measured against maxDirectMemory, which falls back to the heap maximum when no
		// direct limit is set.
		direct.setData(Arrays.asList(directMXBean.getMemoryUsed(), maxDirectMemory() - directMXBean.getMemoryUsed()));

		physicalMemory.setData(getPhysicalMem());

		// These loads are fractions from 0 to 1 scaled to percent; the platform bean reports a
		// negative value when the load is unavailable.
		double processCpuLoad = 100.0 * operatingSystemMXBean.getProcessCpuLoad();
		double systemCpuLoad = 100.0 * operatingSystemMXBean.getSystemCpuLoad();

		// The SUM columns get the percentage times 60, while the MAX columns get it unscaled. For
		// example, a load of 0.25 stores 1500 and 25.
		processLoad.setData(processCpuLoad * 60);
		processLoadMax.setData(processCpuLoad);
		systemLoad.setData(systemCpuLoad * 60);
		systemLoadMax.setData(systemCpuLoad);

		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

		// On a non-Unix operating system both descriptor counts fall back to 0.
		long fd = os instanceof com.sun.management.UnixOperatingSystemMXBean ?
				((com.sun.management.UnixOperatingSystemMXBean) os).getOpenFileDescriptorCount() : 0;
		fileDescriptors.setData(fd);

		long mfd = os instanceof com.sun.management.UnixOperatingSystemMXBean ?
				((com.sun.management.UnixOperatingSystemMXBean) os).getMaxFileDescriptorCount() : 0;
		// The stored value is the remaining headroom, shown as "Max". For example, a limit of 1024
		// with 100 open stores 924.
		maxFileDescriptors.setData(mfd - fd);
		File dataFile = resourceProvider.getDataFile();
		// Used space is derived as total minus free, placed after free to match the column labels.
		dataDiskSpace.setData(Arrays.asList(dataFile.getFreeSpace(), (dataFile.getTotalSpace() - dataFile.getFreeSpace())));

		File logFile = resourceProvider.getLogFile();
		logDiskSpace.setData(Arrays.asList(logFile.getFreeSpace(), (logFile.getTotalSpace() - logFile.getFreeSpace())));
	}

	/**
	 * Returns used then free, matching the physicalMemory labels and the Series indexes 0 and 1.
	 */
	private List<Long> getPhysicalMem() {
		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long freePhysicalMemorySize = operatingSystemMXBean.getFreePhysicalMemorySize();
		long totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
		return List.of(totalPhysicalMemorySize - freePhysicalMemorySize, freePhysicalMemorySize);
	}

	/**
	 * For used 100, committed 150 and max 400, this returns [100, 50, 250]. MemoryUsage reports
	 * max as -1 when it is undefined. In that case only two entries are added and the "Free"
	 * series at index 2 has no value.
	 */
	private List<Long> getMemoryValues(MemoryUsage memoryUsage) {
		List<Long> values = new ArrayList<>();
		values.add(memoryUsage.getUsed());
		values.add(memoryUsage.getCommitted() - memoryUsage.getUsed());
		if (memoryUsage.getMax() > 0)
			values.add(memoryUsage.getMax() - memoryUsage.getCommitted());

		return values;
	}

	@Override
	public List<Chart> getCharts() {
		return Arrays.asList(cpuChart, memoryChart, disksChart);
	}

	/**
	 * Reads the HotSpot MaxDirectMemorySize option, passing 0L as the fallback to Guards.swallow.
	 * A missing, zero or non-positive result falls back to Runtime.maxMemory.
	 */
	private static long maxDirectMemory() {
		Long maxMem = Guards.swallow(() -> {
			HotSpotDiagnosticMXBean platformMXBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			VMOption maxDirectMemorySize = platformMXBean.getVMOption("MaxDirectMemorySize");
			return maxDirectMemorySize == null ? 0 : Long.parseLong(maxDirectMemorySize.getValue());
		}, 0L);
		return (maxMem != null && maxMem > 0) ? maxMem : Runtime.getRuntime().maxMemory();
	}

	/**
	 * Prometheus export is enabled for the whole provider; individual columns still opt in through
	 * their own exportToPrometheus flag.
	 */
	@Override
	public boolean exportToPrometheus(){
		return true;
	}

	@Override
	public String description() {
		return "Provides jvm metrics.";
	}
}
