/*
 * Resolver scripts that each turn a request into a name through getName: from the URI, from the
 * HTTP method, from the underlying servlet request, or from a model call's texts, plus one script
 * that always fails. Only ServletMethod keeps state between calls.
 */
package example.apps;

import com.zendeno.agent.ProfilerSession;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.api.agent.HttpRequest;
import com.zendeno.api.agent.ModelRequest;

/**
 * Resolver scripts, as a user writes them.
 */
public final class Scripts {
    /**
     * The class only groups the nested scripts, so it is never instantiated.
     */
    private Scripts() {
    }

    public static class PathName implements RequestResolverScript {
        @Override
        public String getName(ProfilerSession session, HttpRequest request) {
            // A URI containing plain, such as /plain/a, yields null; any other, such as /home,
            // yields Page /home.
            return request.getRequestURI().contains("plain") ? null : "Page " + request.getRequestURI();
        }
    }

    public static class Method implements RequestResolverScript {
        @Override
        public String getName(ProfilerSession session, HttpRequest request) {
            return request.getMethod();
        }
    }

    public static class Throwing implements RequestResolverScript {
        @Override
        public String getName(ProfilerSession session, HttpRequest request) {
            // Never returns a name; every call throws IllegalStateException.
            throw new IllegalStateException("script failed");
        }
    }

    /**
     * Written against javax.servlet, down to a field and an interface; in SCRIPT_SERVLET mode its
     * twin serves jakarta requests.
     */
    public static class ServletMethod implements RequestResolverScript, javax.servlet.ServletRequestListener {
        private javax.servlet.http.HttpServletRequest servletRequest;

        @Override
        public String getName(ProfilerSession session, HttpRequest request) {
            // The cast throws ClassCastException unless the request object is a javax
            // HttpServletRequest; the field keeps the last request seen.
            servletRequest = (javax.servlet.http.HttpServletRequest) request.getRequestObject();
            return servletRequest.getMethod() + " " + servletRequest.getRequestURI();
        }
    }

    /**
     * Renames model calls, and suppresses those whose texts mention a secret.
     */
    public static class ModelName implements RequestResolverScript {
        @Override
        public String getName(ProfilerSession session, ModelRequest request) {
            // The texts are joined with spaces before the search, so [my, secret] gives null,
            // while [sec, ret] becomes sec ret and is renamed.
            return String.join(" ", request.getTexts()).contains("secret") ? null : "renamed " + request.getModelName();
        }
    }
}
