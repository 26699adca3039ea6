package com.belvodex.istf.timesetter.client;

import com.belvodex.istf.timesetter.client.config.ClientConfig;
import com.belvodex.istf.timesetter.client.config.ClientConfigImpl;
import com.belvodex.istf.timesetter.client.logic.ClientLogic;
import com.belvodex.istf.timesetter.client.service.TimeServiceAdapter;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;

/**
 * <p>
 *     Class for managing the concept of virtual time in ISTF.
 * </p>
 *
 * <p>
 *     The instance of the class delegates all time operations to a {@link ClientLogic} built
 *     from a {@link ClientConfig} and a {@link TimeServiceAdapter}.
 *     <ul>
 *         <li>
 *             The cached time could be got using {@link TimeSetterClient#getCachedTime()}.
 *             It could be updated by {@link TimeSetterClient#adjustTime()} method calls.
 *         </li>
 *         <li>
 *             The main method is {@link TimeSetterClient#getTime()}.
 *             It returns the current virtual time.
 *             Caution! It's not a cached time!
 *         </li>
 *     </ul>
 * </p>
 *
 * @see TimeSetter
 * @see ConcurrentTimeSetterClient
 * @see ClientConfig
 * @see TimeServiceAdapter
 */
public class TimeSetterClient implements TimeSetter {

    /**
     * Static fields are initialized in text order, so the logger must be declared before
     * timeSetterClientVersion; the version initializer logs on failure and would otherwise see a
     * null logger.
     */
    private static final Logger log = LoggerFactory.getLogger(TimeSetterClient.class);

    private static final String TIMESETTER_CLIENT_PROPERTIES_RESOURCE_NAME = "/timesetter-client.properties";
    private static final String TIMESETTER_CLIENT_VERSION_PROPERTY = "timesetter.client.version";

    /**
     * Version of the TimeSetterClient module
     */
    private static final String timeSetterClientVersion = initTimeSetterClientVersion();

    private final ClientLogic clientLogic;

    /**
     * <p>
     * Creates an instance of the TimeSetterClient from a standard configuration
     * @see #createStandardClientConfig()
     * </p>
     *
     * <p>
     * To set specific options you should instantiate {@link ClientConfig} instance,
     * define its required properties
     * and call the {@link TimeSetterClient#TimeSetterClient(ClientConfig)} constructor.
     * </p>
     *
     * @throws RuntimeException
     *              if it is impossible to create the TimeSetterClient instance for some reason (see {@link RuntimeException#getCause()})
     */
    public TimeSetterClient() {
        // Any failure while building the standard config is already wrapped in a RuntimeException
        // by createStandardClientConfig.
        this(createStandardClientConfig());
    }

    /**
     * <p>
     * Creates an instance of the TimeSetterClient from a given configuration
     * including a TimeServiceAdapter instance
     * which factory class and factory method are taken from the configuration.
     * </p>
     *
     * <p>
     * To set a custom TimeServiceAdapter instance you should configure TimeSetter
     * using {@link TimeSetterClient#TimeSetterClient(ClientConfig, TimeServiceAdapter)} constructor.
     * </p>
     *
     * @param clientConfig the configuration of the time client (can't be null)
     * @throws NullPointerException
     *              if the configuration is null
     * @throws RuntimeException
     *              if it is impossible to create the TimeSetterClient instance for some reason (see {@link RuntimeException#getCause()})
     * @see TimeSetterClient#TimeSetterClient(ClientConfig, TimeServiceAdapter)
     */
    public TimeSetterClient(ClientConfig clientConfig) {
        // clientConfig is dereferenced before the delegated constructor runs, so a null config
        // throws NullPointerException here rather than being wrapped in RuntimeException.
        this(clientConfig, createTimeServiceAdapter(clientConfig.getTimeServiceAdapterFactoryClass(),
                                                    clientConfig.getTimeServiceAdapterFactoryMethod()));
    }

    /**
     * <p>
     * Creates an instance of the TimeSetterClient from a given configuration and a TimeServiceAdapter
     * and starts its client logic.
     * </p>
     *
     * @param timeService the TimeServiceAdapter instance
     * @param clientConfig the configuration of the time client
     * @throws RuntimeException
     *              if it is impossible to create the TimeSetterClient instance for some reason (see {@link RuntimeException#getCause()})
     */
    public TimeSetterClient(ClientConfig clientConfig, TimeServiceAdapter timeService) {
        // Catching Throwable means errors as well as exceptions from the client logic come out as
        // one RuntimeException, with the original as the cause.
        try {
            log.debug("timesetter-client version: {}", timeSetterClientVersion);
            log.debug("timesetter-client instance: {}", this);

            clientLogic = new ClientLogic(clientConfig, timeService);
            // The client logic is started during construction with true, whereas start(Properties)
            // passes false, so the flag separates the first start from a restart.
            clientLogic.start(true);

            log.info("ISTF-TimeSetter was created");
            log.debug("-------------------------------");
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            throw new RuntimeException("Cannot create TimeSetterClient", t);
        }
    }


    /**
     * Returns null instead of throwing, because a failure here would abort static initialization
     * and make the class unusable. Callers of getTimeSetterClientVersion must therefore handle
     * null.
     */
    private static String initTimeSetterClientVersion() {
        try {
            return Utils.loadPropertyFromResource(TIMESETTER_CLIENT_VERSION_PROPERTY, TIMESETTER_CLIENT_PROPERTIES_RESOURCE_NAME);
        } catch (Throwable t) {
            log.error(format("Cannot initialize timesetter-client version. Error: %s", t), t);
            return null;
        }
    }

    /**
     * <p>Creates a standard ClientConfig instance, initializes it from properties and logs its properties.</p>
     *
     * @return an instance of the ClientConfig with standard configuration
     * @throws RuntimeException if the configuration cannot be created
     */
    public static ClientConfig createStandardClientConfig() {
        try {
            log.debug("timeSetter-client configuration:");
            ClientConfigImpl clientConfig = new ClientConfigImpl();
            // Properties are read before they are logged, so the log shows the values that were
            // actually loaded.
            clientConfig.initFromProperties();
            clientConfig.logProperties();
            return clientConfig;
        } catch (Throwable t) {
            String errMsg = "Cannot create ClientConfig";
            log.error(format("%s. %s", errMsg, t), t);
            throw new RuntimeException(errMsg, t);
        }
    }

    /**
     * Creates a TimeServiceAdapter using a static method represented
     * by a pair 'factoryClass - factoryMethod'.
     *
     * @param factoryClassName a class name of the TimeServiceAdapter factory
     * @param factoryMethodName a method name which should instantiate the TimeServiceAdapter
     *
     * @return the instance of the TimeServiceAdapter implementation
     * @throws RuntimeException if the factory is wrong or the created object is null or not a TimeServiceAdapter
     */
    public static TimeServiceAdapter createTimeServiceAdapter(String factoryClassName, String factoryMethodName) {
        // Reflection steps run in order: load the class, find a declared no-argument method,
        // invoke it statically, then check the result. Every failure, including a null result or
        // wrong type, is wrapped with the class and method names in the message.
        try {
            Class<?> factoryClass = Utils.getClassByName(factoryClassName);
            Method factoryMethod = Utils.getMethod(factoryClass, factoryMethodName);
            Object timeService = Utils.invokeStaticMethod(factoryMethod);
            // The null check must come before verifyInheritance, because that step calls
            // timeService.getClass().
            Utils.requireNonNull(timeService, "TimeServiceAdapter object cannot be null");
            // This check makes the later cast safe: a factory returning some other type fails here
            // with a clear message instead of a ClassCastException.
            Utils.verifyInheritance(TimeServiceAdapter.class, timeService.getClass());
            log.debug("TimeServiceAdapter is created (adapterClass: '{}', factoryClass: '{}', factoryMethod: '{}')",
                    timeService.getClass().getName(), factoryClass.getName(), factoryMethod.getName());
            return (TimeServiceAdapter) timeService;
        } catch (Throwable t) {
            String errMsg = format("Cannot create TimeServiceAdapter (factoryClass: '%s', factoryMethod: '%s')", factoryClassName, factoryMethodName);
            log.error(format("%s. %s", errMsg, t), t);
            throw new RuntimeException(errMsg, t);
        }
    }

    /**
     * Returns the time client module version.
     *
     * @return version of the time client module or null if version could not be read
     */
    public static String getTimeSetterClientVersion() {
        return timeSetterClientVersion;
    }

    /**
     * <p>
     * (Re)starts the client logic.
     * </p>
     *
     * <p>
     * The current implementation of this method does not use the given properties.
     * </p>
     *
     * @param properties additional parameters (not used)
     *
     * @see ClientConfig
     * @see ClientConfigImpl
     */
    public void start(Properties properties) {
        // The properties argument is ignored; the restart always uses the configuration given at
        // construction.
        clientLogic.start(false);
        log.info("ISTF-TimeSetter was started");
        log.debug("-------------------------------");
    }

    /**
     * Stops the client logic.
     */
    public void stop() {
        clientLogic.stop();

        log.info("ISTF-TimeSetter was stopped");
        log.debug("-------------------------------");
        log.debug("");
    }


    /**
     * Gets a virtual time.
     *
     * @return virtual time got by this method
     *
     * @see #start(Properties)
     */
    public LocalDateTime getTime() {
        // false selects the virtual time; true, in getTimeWithoutCache, asks the time service
        // directly.
        return clientLogic.executeGetDateTime(false);
    }

    /**
     * <p>
     * Sets the current virtual time.
     * </p>
     *
     * @param time
     *              date-time we want to set to current virtual time
     *
     * @see #start(Properties)
     */
    public void setTime(LocalDateTime time) {
        clientLogic.executeSetDateTime(time);
    }

    /**
     * <p>
     * Makes an attempt to synchronize the virtual time with the real time received from the timeService.
     * </p>
     *
     * <p>
     * It could be called from different threads.
     * But if you don't use thread-safe version of this (such as {@link ConcurrentTimeSetterClient}) you should synchronize calls by yourself.
     * </p>
     *
     * @see #start(Properties)
     * @see TimeServiceAdapter
     */
    public void adjustTime() {
        clientLogic.executeAdjustDateTime();
        log.info("ISTF-TimeSetter was adjusted");
        log.debug("-------------------------------");
    }

    /**
     * Gets current time from the timeService without caching.
     *
     * Caution! Use this method only if you don't want to get virtual time!
     *
     * @return real time received from timeService
     *
     * @see #start(Properties)
     * @see TimeServiceAdapter
     */
    public LocalDateTime getTimeWithoutCache() {
        return clientLogic.executeGetDateTime(true);
    }

    /**
     * Gets a cached time.
     *
     * Caution! It's not a virtual time!
     *
     * @return cached time
     * @see #start(Properties)
     */
    public LocalDateTime getCachedTime() {
        return clientLogic.getCachedDateTime();
    }

    /**
     * <p>
     * Returns time at the moment when the TimeSetterClient was started.
     * </p>
     *
     * @return the start time
     * @see TimeSetter#getStartTime()
     */
    @Override
    public LocalDateTime getStartTime() {
        return clientLogic.getStartTime();
    }

    /**
     * <p>
     * Returns a cached time.
     * Caution: It's not a virtual time.
     * </p>
     *
     * @return cached time
     * @see TimeSetter#getCachedDateTime()
     */
    @Override
    public LocalDateTime getCachedDateTime() {
        return clientLogic.getCachedDateTime();
    }

    /**
     * Returns a virtual time.
     *
     * Note: This implementation is not thread-safe, {@link ConcurrentTimeSetterClient} overrides it to be thread-safe.
     *
     * @return a virtual time
     * @see TimeSetter#getDateTime()
     */
    @Override
    public LocalDateTime getDateTime() {
        return clientLogic.executeGetDateTime(false);
    }

    /**
     * <p>
     * Meant for requesting a real time from a timeService without using a cache and returns received value to a user.
     * Caution: It's not a virtual time.
     * </p>
     *
     * <p>
     * !!! Caution: Call it only if you need to retrieve fresh time exactly from the timeService !!!
     * </p>
     *
     * @return the real time which was received from the timeService
     * @see TimeSetter#getDateTimeWithoutCache()
     */
    @Override
    public LocalDateTime getDateTimeWithoutCache() {
        return clientLogic.executeGetDateTime(true);
    }

    /**
     * Sets a new virtual time.
     *
     * Note: This implementation is not thread-safe, {@link ConcurrentTimeSetterClient} overrides it to be thread-safe.
     *
     * @param dateTime new virtual time
     * @see TimeSetter#setDateTime(LocalDateTime)
     */
    @Override
    public void setDateTime(LocalDateTime dateTime) {
        clientLogic.executeSetDateTime(dateTime);
    }
}
