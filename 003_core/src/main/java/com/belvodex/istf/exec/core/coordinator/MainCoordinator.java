/*
 * Builds and owns the run's coordinators, the timeshift controller, the optional statistics
 * gatherer and one broadcast point for test events. The constructor creates each part, passing
 * itself to most of them, and then registers the listeners. start brings the parts up in a fixed
 * order, and stop takes them down in exactly the reverse order. Other code reaches each part
 * through the getters and sends events through listener().
 */
package com.belvodex.istf.exec.core.coordinator;

import com.belvodex.istf.exec.commons.Component;
import com.belvodex.istf.exec.commons.timeshift.TimeshiftController;
import com.belvodex.istf.exec.commons.util.ClassUtils;
import com.belvodex.istf.exec.commons.util.GenUtils;
import com.belvodex.istf.exec.core.config.CoreConfig;
import com.belvodex.istf.exec.core.coordinator.job.JobCoordinator;
import com.belvodex.istf.exec.core.coordinator.listener.ListenerAdapter;
import com.belvodex.istf.exec.core.coordinator.listener.TestCoordinatorListener;
import com.belvodex.istf.exec.core.coordinator.lock.LockCoordinator;
import com.belvodex.istf.exec.core.coordinator.phase.PhaseCoordinator;
import com.belvodex.istf.exec.core.coordinator.test.TestCoordinator;
import com.belvodex.istf.exec.core.coordinator.thread.ThreadCoordinator;
import com.belvodex.istf.exec.core.statistics.StatisticsGatherer;

import org.apache.commons.lang3.event.EventListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainCoordinator implements Component {
	private static final Logger log = LoggerFactory.getLogger(MainCoordinator.class);
	private final LockCoordinator lockCoordinator;
	private final ThreadCoordinator threadCoordinator;
	private final TimeshiftController timeshiftController;
	private final KeyValueCoordinator keyValueCoordinator;
	private final TestCoordinator testCoordinator;
	private final PhaseCoordinator phaseCoordinator;
	private final JobCoordinator jobCoordinator;
	private final StatisticsGatherer statistics;
	/**
	 * The proxy returned by fire() forwards each call to every registered listener.
	 */
	private final EventListenerSupport<TestCoordinatorListener> testCoordinatorListeners = new EventListenerSupport<TestCoordinatorListener>(
			TestCoordinatorListener.class, TestCoordinatorListener.class.getClassLoader());

	public MainCoordinator() {
		log.debug("MainCoordinator.create BEGIN");
		if (CoreConfig.getInstance().isLoggerShowSystemProperties() && log.isDebugEnabled()) {
			GenUtils.logSystemProperties();
			GenUtils.logEnvironmentVariables();
		}
		// Sub-coordinators get this instance before construction finishes, so the fields assigned
		// after them are still null at that point.
		lockCoordinator = new LockCoordinator(this);
		threadCoordinator = new ThreadCoordinator(this);
		timeshiftController = initTimeshiftController(CoreConfig.getInstance().getTimeshiftControllerClass());
		log.debug("TimeshiftController is created: {}", timeshiftController.getClass().getName());
		keyValueCoordinator = new KeyValueCoordinator();
		testCoordinator = new TestCoordinator(this);
		phaseCoordinator = new PhaseCoordinator(this);
		jobCoordinator = new JobCoordinator(this);
		// The gatherer is added as a listener before the loaded listeners, so it comes first in
		// the dispatch order.
		this.statistics = initStatisticsGatherer(CoreConfig.getInstance().isAppStatisticsGatherer());
		// Every listener implementation that ClassUtils finds is wrapped and registered.
		Iterable<TestCoordinatorListener> listenersLoader = ClassUtils.loadSubClasses(TestCoordinatorListener.class);
		for (TestCoordinatorListener testCoordinatorListener : listenersLoader) {
			log.debug("Registering of service listener: {}", testCoordinatorListener.getClass().getName());
			addTestCoordinatorListener(testCoordinatorListener);
		}

		log.debug("MainCoordinator.create END");
	}

	/**
	 * The class named in config is built reflectively through a constructor that takes a
	 * MainCoordinator. Any Throwable is logged and rethrown as a RuntimeException, which aborts
	 * the MainCoordinator constructor.
	 */
	private TimeshiftController initTimeshiftController(String className) {
		try {
			Class<?>[] constructorArgTypes = new Class<?>[]{MainCoordinator.class};
			Object[] constructorArgs = new Object[]{this};
			return ClassUtils.createObject(TimeshiftController.class, className, false, constructorArgTypes, constructorArgs);
		} catch (Throwable t) {
			String errMsg = String.format("TimeshiftController cannot be created (className: '%s')", className);
			log.error(errMsg, t);
			throw new RuntimeException(errMsg, t);
		}
	}

	/**
	 * Returns null when gathering is disabled, so getStatistics can return null.
	 */
	private StatisticsGatherer initStatisticsGatherer(boolean isAppStatisticsGatherer) {
		if (!isAppStatisticsGatherer) {
			return null;
		}
		StatisticsGatherer statistics = new StatisticsGatherer();
		addTestCoordinatorListener(statistics);
		log.debug("StatisticsGatherer listener is registered");
		return statistics;
	}

	/**
	 * Locks and threads start first, and the test coordinator starts last, once everything it may
	 * use is running.
	 */
	@Override
	public void start() {
		log.debug("MainCoordinator.start BEGIN");
		lockCoordinator.start();
		threadCoordinator.start();
		timeshiftController.start();
		phaseCoordinator.start();
		jobCoordinator.start();
		keyValueCoordinator.start();
		testCoordinator.start();
		log.debug("MainCoordinator.start END");
	}

	/**
	 * Exactly the reverse of start: tests stop before the parts they depend on.
	 */
	@Override
	public void stop() {
		log.debug("MainCoordinator.stop BEGIN");
		testCoordinator.stop();
		keyValueCoordinator.stop();
		jobCoordinator.stop();
		phaseCoordinator.stop();
		timeshiftController.stop();
		threadCoordinator.stop();
		lockCoordinator.stop();
		log.debug("MainCoordinator.stop END");
	}

	/**
	 * Every listener is wrapped in a ListenerAdapter before it is added.
	 */
	public void addTestCoordinatorListener(TestCoordinatorListener listener) {
		testCoordinatorListeners.addListener(new ListenerAdapter(listener));
	}

	/**
	 * A new adapter is built here, so EventListenerSupport can find the earlier one only through
	 * ListenerAdapter's equals.
	 */
	public void removeTestCoordinatorListener(TestCoordinatorListener listener) {
		testCoordinatorListeners.removeListener(new ListenerAdapter(listener));
	}

	/**
	 * The returned proxy dispatches one call to all registered listeners.
	 */
	public TestCoordinatorListener listener() {
		return testCoordinatorListeners.fire();
	}

	public LockCoordinator getLockCoordinator() {
		return lockCoordinator;
	}

	public ThreadCoordinator getThreadCoordinator() {
		return threadCoordinator;
	}

	public TestCoordinator getTestCoordinator() {
		return testCoordinator;
	}

	public PhaseCoordinator getPhaseCoordinator() {
		return phaseCoordinator;
	}

	public JobCoordinator getJobCoordinator() {
		return jobCoordinator;
	}

	public KeyValueCoordinator getKeyValueCoordinator() {
		return keyValueCoordinator;
	}

	public StatisticsGatherer getStatistics() {
		return statistics;
	}

	public TimeshiftController getController() {
		return timeshiftController;
	}
}
