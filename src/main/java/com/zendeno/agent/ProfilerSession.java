/*
 * Control runs premain, then start, which parses the options, builds and configures each selected
 * probe, registers its hooks in ProbeHandler and collects its interception definitions. premain
 * then adds one transformer over those definitions, a daemon sampler thread and a shutdown hook.
 * The static current field and the contexts list are the state shared between startup and the
 * sampling threads. Option mistakes are written to the recorder and never abort startup, while
 * anything thrown during premain goes to ErrorReporter.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTracking;
import com.zendeno.agent.probe.ai.AiConfiguration;
import com.zendeno.agent.probe.ai.AiProbe;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.servlet.AsyncHandler;
import com.zendeno.agent.probe.servlet.ResolverMode;
import com.zendeno.agent.probe.servlet.ServletConfiguration;
import com.zendeno.agent.probe.servlet.ServletProbe;
import com.zendeno.agent.probe.status.ProbeStatus;
import com.zendeno.agent.probe.support.ErrorReporter;
import com.zendeno.agent.scripting.ScriptLoader;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.InterceptionTransformer;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The agent's session: started by -javaagent, it reads the options, creates and configures the
 * chosen probes, installs the weaving and samples the probes' telemetry periodically and at exit.
 * Scripts receive the session as their context.
 */
public final class ProfilerSession {
    /**
     * Sleep between periodic samples: with 5000, every probe context is sampled about every five
     * seconds, plus once more in the shutdown hook.
     */
    static final long TELEMETRY_PERIOD_MILLIS = 5000;

    /**
     * Volatile so that a thread calling current() sees the session that start stored.
     */
    private static volatile ProfilerSession current;

    /**
     * Filled only inside start and then only read by sampleTelemetry on the sampler and shutdown
     * threads.
     */
    private final List<ProbeContext> contexts = new ArrayList<>();
    /**
     * Interception definitions of all chosen probes, given once to the InterceptionTransformer in
     * premain.
     */
    private final List<InterceptionDefinition> definitions = new ArrayList<>();

    public static ProfilerSession current() {
        return current;
    }

    /**
     * Options, separated by ',': probes=NAME:NAME (default: all), calltree, remote, split,
     * resolver=path|script|script_servlet, scripts=CLASS:CLASS, ainame=CLASS. A flag alone is on;
     * flag=false turns it off.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        try {
            ProfilerSession session = start(args);
            // The transformer is added only after start has registered every probe's hooks, so
            // classes transformed from here on use the full definition list.
            instrumentation.addTransformer(new InterceptionTransformer(session.definitions));
            Thread sampler = new Thread(() -> {
                try {
                    // Loops until interrupted; sampleTelemetry catches failures per context, so
                    // one bad sample does not end the loop.
                    while (true) {
                        Thread.sleep(TELEMETRY_PERIOD_MILLIS);
                        session.sampleTelemetry();
                    }
                } catch (InterruptedException e) {
                    // The application is exiting.
                }
            }, "ZendeNo telemetry");
            // Daemon so the sampler never keeps the JVM alive; the shutdown hook takes the last
            // sample instead.
            sampler.setDaemon(true);
            sampler.start();
            Runtime.getRuntime().addShutdownHook(new Thread(session::sampleTelemetry, "ZendeNo exit"));
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    /**
     * Creates the session of the given options and its probes; the weaving is left to premain.
     */
    static ProfilerSession start(String args) {
        Map<String, String> options = parseOptions(args);
        ProfilerSession session = new ProfilerSession();
        // Stored before the probes are built, so current() already returns this session while
        // probes and scripts are set up below.
        current = session;
        // Each option is removed once it is read, so whatever stays in the map afterwards is
        // reported as unknown.
        AgentFlags.callTreeEnabled = flag(options.remove("calltree"));
        boolean remoteTracking = flag(options.remove("remote"));
        boolean split = flag(options.remove("split"));
        String resolver = options.remove("resolver");
        // PATH is the default; the value is upper-cased with Locale.US before valueOf, so its case
        // does not matter, and an unknown value is reported while PATH stays.
        ResolverMode mode = ResolverMode.PATH;
        if (resolver != null) {
            try {
                mode = ResolverMode.valueOf(resolver.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                ProbeRecorder.write("Unknown resolver " + resolver);
            }
        }
        String[] scripts = list(options.remove("scripts"));
        String aiScript = options.remove("ainame");
        String probes = options.remove("probes");
        for (String unknown : options.keySet()) {
            ProbeRecorder.write("Unknown option " + unknown);
        }

        List<ProbeType> types = new ArrayList<>();
        // Without probes=, every name from allProbeNames is tried; duplicates collapse and the
        // option's order is kept, e.g. probes=A:B:A, with A naming AI and B naming SERVLET, gives
        // [AI, SERVLET].
        for (String name : probes == null ? allProbeNames() : list(probes)) {
            ProbeType type = probeType(name);
            if (type == null) {
                ProbeRecorder.write("Unknown probe " + name);
            } else if (type == ProbeType.PERSISTENCE) {
                ProbeRecorder.write("Probe " + name + " is not part of this agent");
            } else if (!types.contains(type)) {
                types.add(type);
            }
        }
        List<String> names = new ArrayList<>();
        for (ProbeType type : types) {
            ProbeTracking probe;
            ProbeConfiguration configuration;
            if (type == ProbeType.SERVLET) {
                ServletProbe servletProbe = new ServletProbe();
                ProbeHandler.register(servletProbe);
                AsyncHandler.initialize();
                probe = servletProbe;
                // The first argument is always true here; scripts is null when the scripts option
                // is absent.
                configuration = new ServletConfiguration(true, split, mode, scripts);
            } else {
                AiProbe aiProbe = new AiProbe();
                ProbeHandler.register(aiProbe);
                probe = aiProbe;
                // With no ainame option the AI configuration gets a null script; a failed load
                // also yields null, after it is logged.
                configuration = new AiConfiguration(aiScript == null ? null : loadScript(aiScript));
            }
            // Each probe gets a fresh recorder and its own context, and the same remoteTracking
            // flag goes to both setConfiguration and tracking, with no method tracking and a call
            // limit of 0.
            ProbeContext context = new ProbeContext(probe);
            probe.setRecorder(new ProbeRecorder());
            probe.setContext(context);
            probe.setConfiguration(configuration, ProbeStatus.ENABLED, remoteTracking);
            probe.tracking(remoteTracking, null, 0);
            // All three recording kinds are requested; ProbeTracking keeps event recording off for
            // probes built without event support.
            probe.setRecording(true, true, true);
            session.contexts.add(context);
            session.definitions.addAll(Arrays.asList(probe.getInterceptionMethods()));
            names.add(ProbeNames.getPrimaryName(type));
        }
        ProbeRecorder.write("Probes on: " + String.join(", ", names));
        return session;
    }

    /**
     * Returns the first type whose names include the given one, or null, which start reports as an
     * unknown probe.
     */
    static ProbeType probeType(String name) {
        for (ProbeType type : ProbeType.values()) {
            if (ProbeNames.matchesName(type, name)) {
                return type;
            }
        }
        return null;
    }

    private static String[] allProbeNames() {
        return new String[] { ProbeNames.getPrimaryName(ProbeType.SERVLET), ProbeNames.getPrimaryName(ProbeType.AI) };
    }

    /**
     * Loads through the system class loader; any failure, including a class that is not a
     * RequestResolverScript, is logged with its stack trace and gives null.
     */
    private static RequestResolverScript loadScript(String className) {
        try {
            return (RequestResolverScript) ScriptLoader.loadScript(className, ClassLoader.getSystemClassLoader());
        } catch (Throwable t) {
            ProbeRecorder.write("Could not load script " + className);
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Splits on ',' and then only on the first '=', so a value may itself contain '='; blank
     * entries are skipped, a bare key means "true", and a repeated key keeps its last value in its
     * first position, e.g. "calltree, resolver=script" gives {calltree=true, resolver=script}.
     */
    private static Map<String, String> parseOptions(String args) {
        Map<String, String> options = new LinkedHashMap<>();
        if (args != null) {
            for (String option : args.split(",")) {
                if (!option.trim().isEmpty()) {
                    String[] keyValue = option.split("=", 2);
                    options.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "true");
                }
            }
        }
        return options;
    }

    /**
     * Any value other than a case-insensitive "false" turns a flag on, so remote=0 still enables
     * it; a missing option is off.
     */
    private static boolean flag(String value) {
        return value != null && !value.equalsIgnoreCase("false");
    }

    /**
     * Null stays null, so callers must handle an absent option themselves.
     */
    private static String[] list(String value) {
        return value == null ? null : value.split(":");
    }

    /**
     * Each context is sampled in its own try, so one failing probe does not stop the others; the
     * sampler and the shutdown hook can both call this.
     */
    void sampleTelemetry() {
        for (ProbeContext context : contexts) {
            try {
                context.sampleTelemetry();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }
    }
}
