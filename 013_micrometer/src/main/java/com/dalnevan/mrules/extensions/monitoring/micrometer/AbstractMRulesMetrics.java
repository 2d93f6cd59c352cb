/*
 * Binds Micrometer meters to the JMX MBeans in JMX_DOMAIN whose type key is RuleSet. bindTo first
 * hands every such MBean already on the server to the subclass's perObject. It then subscribes to
 * the server delegate's registration notifications, so MBeans registered later reach perObject
 * too, on the notification thread. Each listener added through registerListener leaves a removal
 * action in closeHooks, and close runs and clears those actions. convertionRatio holds nanoseconds
 * per configured time unit, for subclasses to scale durations.
 */
package com.dalnevan.mrules.extensions.monitoring.micrometer;

import com.dalnevan.log.Log;
import com.dalnevan.log.LogFactory;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.lang.NonNull;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public abstract class AbstractMRulesMetrics implements MeterBinder, AutoCloseable {

    private static final Log LOG = LogFactory.getLog(AbstractMRulesMetrics.class.getName());

    public static final String JMX_DOMAIN = "com.dalnevan.mrules";
    public static final String METRIC_NAME_PREFIX = "mrules.";

    protected final MBeanServer mBeanServer;
    /**
     * Nanoseconds in one unit of the chosen TimeUnit; dividing a nanosecond duration by it gives
     * that unit, e.g. MILLISECONDS gives 1,000,000, so 2,500,000 ns becomes 2.5.
     */
    protected final double convertionRatio;

    /**
     * Copy-on-write because hooks can be added from notification callbacks (perObject may call
     * registerListener) while close iterates; iteration then never throws
     * ConcurrentModificationException.
     */
    protected final List<Runnable> closeHooks = new CopyOnWriteArrayList<>();

    public AbstractMRulesMetrics() {
        this(getDefaultMBeanServer(), TimeUnit.MILLISECONDS);
    }

    public AbstractMRulesMetrics(TimeUnit timeUnit) {
        this(getDefaultMBeanServer(), timeUnit);
    }

    public AbstractMRulesMetrics(MBeanServer mBeanServer) {
        this(mBeanServer, TimeUnit.MILLISECONDS);
    }

    public AbstractMRulesMetrics(MBeanServer mBeanServer, TimeUnit timeUnit) {
        this.mBeanServer = mBeanServer;
        // timeUnit must be non-null, since toNanos is called on it here.
        this.convertionRatio = (double) timeUnit.toNanos(1);
    }

    /**
     * Prefers the first server known to MBeanServerFactory (a null agent id matches all of them),
     * and falls back to the JVM platform server when the factory knows none.
     */
    public static MBeanServer getDefaultMBeanServer() {
        List<MBeanServer> mBeanServers = MBeanServerFactory.findMBeanServer(null);
        if (!mBeanServers.isEmpty()) {
            return mBeanServers.get(0);
        }
        return ManagementFactory.getPlatformMBeanServer();
    }

    @Override
    public void bindTo(@NonNull MeterRegistry registry) {

        BiConsumer<MeterRegistry, ObjectName> perObject = this::perObject;
        try {
            // The trailing ",*" makes the pattern match any ObjectName in the domain with
            // type=RuleSet, whatever other keys it carries.
            Set<ObjectName> objectNames = mBeanServer.queryNames(new ObjectName(JMX_DOMAIN + ":type=RuleSet,*"), null);
            for (ObjectName objectName : objectNames) {
                LOG.debug("Handling already registered MBean.");
                perObject.accept(registry, objectName);
            }
        } catch (MalformedObjectNameException e) {
            LOG.warn("Error registering MRules metrics", e);
        }

        // Runs even when the query failed, so MBeans registered from now on are still picked up.
        registerNotificationListener(registry, perObject);
    }

    protected abstract void perObject(MeterRegistry registry, ObjectName objectName);

    protected void registerNotificationListener(MeterRegistry registry, BiConsumer<MeterRegistry, ObjectName> perObject) {

        // The cast holds because the filter below only lets MBeanServerNotification registration
        // events through.
        NotificationListener notificationListener = (notification, handBack) -> {
            MBeanServerNotification mbs = (MBeanServerNotification) notification;
            LOG.debug("Handling notification for newly registered MBean.");
            perObject.accept(registry, mbs.getMBeanName());
        };

        // Mirrors the query pattern in bindTo: only registrations count (unregistrations are
        // dropped), and only names in JMX_DOMAIN with type=RuleSet.
        NotificationFilter filter = notification -> {
            if (!MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())) {
                return false;
            }

            ObjectName obj = ((MBeanServerNotification) notification).getMBeanName();
            return
                obj.getDomain().equals(JMX_DOMAIN) &&
                "RuleSet".equals(obj.getKeyProperty("type"));
        };
        // The delegate MBean is the one that emits registration and unregistration notifications
        // for the whole server.
        registerListener(MBeanServerDelegate.DELEGATE_NAME, notificationListener, filter);
    }

    /**
     * The hook removes with the same listener and filter objects, as the four-argument
     * removeNotificationListener needs that exact pair to find the subscription. When the target
     * MBean is missing, the failure is only logged and no hook is stored.
     */
    protected void registerListener(ObjectName objectName, NotificationListener notificationListener, NotificationFilter filter) {
        try {
            mBeanServer.addNotificationListener(objectName, notificationListener, filter, null);
            closeHooks.add(() -> {
                try {
                    mBeanServer.removeNotificationListener(objectName, notificationListener, filter, null);
                } catch (InstanceNotFoundException | ListenerNotFoundException e1) {
                    LOG.warn("Failed to remove notification listener on " + objectName, e1);
                }
            });
        } catch (InstanceNotFoundException e) {
            LOG.warn("Failed to register MBean listener on " + objectName, e);
        }
    }

    @Override
    public void close() {
        // Hooks run in the order they were added; removal failures are logged inside each hook,
        // not thrown. Clearing afterwards makes a second close a no-op.
        closeHooks.forEach(Runnable::run);
        closeHooks.clear();
    }
}
