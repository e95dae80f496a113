/*
 * Maps a tracked throwable to the incident class, details and raise flag that should be recorded
 * for it. resolve walks a fixed, ordered list of resolvers and uses the first one whose canResolve
 * accepts the throwable. When nothing matches, or there is no throwable, the caller's values pass
 * through and the incident is raised. The resource resolvers also add the class names they produce
 * to a shared set, which isSystemResourceIncident later checks. Because of that, the answer
 * depends on which incidents have already been resolved.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

import com.dalsatro.n6platform.server.core.exceptions.N6Exception;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.core.types.StructuredInfoUtils;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IncidentClassResolver {
    /**
     * Shared instance; the constructor is private, so every caller shares one resolver list and
     * one set of system-resource class names.
     */
    public static final IncidentClassResolver INS = new IncidentClassResolver();

    // -----------------------------------------------------------------------------------------------------------------
    private final List<IncidentResolver> incidentResolverList;
    /**
     * Grows each time a resource resolver matches and is never cleared here, so entries last as
     * long as INS.
     */
    private final Set<String> systemResourcesIncidents;
    
    // -----------------------------------------------------------------------------------------------------------------
    private IncidentClassResolver() {
        this.incidentResolverList = new ArrayList<>();
        this.systemResourcesIncidents = new HashSet<>();

        // Order decides which resolver wins. For an N6Exception whose cause is an
        // OutOfMemoryError, if getException reports both, the N6 resolver is consulted first and
        // supplies the class.
        incidentResolverList.add(new N6IncidentResolver());
        incidentResolverList.add(new NoSpaceLeftIncidentResolver());
        incidentResolverList.add(new TooManyOpenFilesIncidentResolver());
        incidentResolverList.add(new OutOfMemoryIncidentResolver());
    }

    // -----------------------------------------------------------------------------------------------------------------
    public ResolvedIncidentInfo resolve(Throwable throwable, String incidentClassName, StructuredInfo details) {
        // A null throwable skips every resolver, so the caller's name and details are returned
        // unchanged with raiseIncident true.
        if (throwable != null) {
            for (IncidentResolver incidentResolver : incidentResolverList) {
                if (incidentResolver.canResolve(throwable)) {
                    return incidentResolver.resolve(throwable, incidentClassName, details);
                }
            }
        }

        return new ResolvedIncidentInfo(incidentClassName, details, true);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public boolean isSystemResourceIncident(IncidentClass incidentClass) {
        // Only names a resource resolver has already produced are found here, so a class is
        // unknown until it has been resolved at least once.
        return systemResourcesIncidents.contains(incidentClass.getName());
    }

    // -----------------------------------------------------------------------------------------------------------------
    /*package*/ interface IncidentResolver {
        boolean canResolve(Throwable throwable);

        ResolvedIncidentInfo resolve(Throwable throwable, String incidentClassName, StructuredInfo details);
    }

    // -----------------------------------------------------------------------------------------------------------------
    protected static class ResolvedIncidentInfo {
        /**
         * Package-visible final fields; the getters return the same values.
         */
        final String incidentClassName;
        final StructuredInfo details;
        final boolean raiseIncident;

        public ResolvedIncidentInfo(String incidentClassName, StructuredInfo details, boolean raiseIncident) {
            this.incidentClassName = incidentClassName;
            this.details = details;
            this.raiseIncident = raiseIncident;
        }

        public String getIncidentClassName() {
            return incidentClassName;
        }

        public StructuredInfo getDetails() {
            return details;
        }

        public boolean isRaiseIncident() {
            return raiseIncident;
        }
    }

    /**
     * The resolvers are inner classes rather than static ones so that the resource resolvers can
     * write into the outer systemResourcesIncidents set.
     */
    class N6IncidentResolver implements IncidentResolver {

        @Override
        public boolean canResolve(Throwable throwable) {
            // Matches whenever ExceptionUtils finds an N6Exception for the throwable, not only
            // when the top-level throwable is one.
            return null != ExceptionUtils.getException(throwable, N6Exception.class);
        }

        @Override
        public ResolvedIncidentInfo resolve(Throwable throwable, String incidentClassName, StructuredInfo details) {
            N6Exception n6Exception = ExceptionUtils.getException(throwable, N6Exception.class);

            // The caller's incidentClassName is ignored here. The class and raise flag come from
            // the exception, and the details are merged with it.
            return new ResolvedIncidentInfo(n6Exception.getIncidentClass()
                    , StructuredInfoUtils.merge(details, n6Exception)
                    , n6Exception.raiseIncident());
        }

    }

    class NoSpaceLeftIncidentResolver implements IncidentResolver {
        /**
         * Used both as the substring searched for in the IOException message and as the incident
         * class name that is reported.
         */
        private static final String INCIDENT_CLASS = "No space left on device";

        @Override
        public boolean canResolve(Throwable throwable) {
            IOException ioException = ExceptionUtils.getException(throwable, IOException.class);

            // Requires a non-null message before calling contains, so an IOException without a
            // message does not match.
            return null != ioException && null != ioException.getMessage() && ioException.getMessage().contains(INCIDENT_CLASS);
        }

        @Override
        public ResolvedIncidentInfo resolve(Throwable throwable, String incidentClassName, StructuredInfo details) {
            // Records the name so that isSystemResourceIncident returns true for incidents of this
            // class from now on.
            systemResourcesIncidents.add(INCIDENT_CLASS);

            // The caller's incident class name is replaced by the fixed name, while the caller's
            // details are kept.
            return new ResolvedIncidentInfo(INCIDENT_CLASS, details, true);
        }

    }

    class TooManyOpenFilesIncidentResolver implements IncidentResolver {
        private static final String INCIDENT_CLASS = "Too many open files";

        @Override
        public boolean canResolve(Throwable throwable) {
            SocketException soException = ExceptionUtils.getException(throwable, SocketException.class);

            // Only a SocketException is checked, so an IOException of another type carrying the
            // same message does not match.
            return null != soException && null != soException.getMessage() && soException.getMessage().contains(INCIDENT_CLASS);
        }

        @Override
        public ResolvedIncidentInfo resolve(Throwable throwable, String incidentClassName, StructuredInfo details) {
            systemResourcesIncidents.add(INCIDENT_CLASS);

            return new ResolvedIncidentInfo(INCIDENT_CLASS, details, true);
        }
    }

    class OutOfMemoryIncidentResolver implements IncidentResolver {

        @Override
        public boolean canResolve(Throwable throwable) {
            OutOfMemoryError outOfMemoryError = ExceptionUtils.getException(throwable, OutOfMemoryError.class);
            // Matches on type alone, with no check of the message.
            return null != outOfMemoryError;
        }

        @Override
        public ResolvedIncidentInfo resolve(Throwable throwable, String incidentClassName, StructuredInfo details) {
            OutOfMemoryError outOfMemoryError = ExceptionUtils.getException(throwable, OutOfMemoryError.class);

            // The message becomes part of the class name. For example, "Java heap space" gives
            // "Out of memory error:Java heap space", and a null message gives "Out of memory
            // error:null". Each distinct message therefore registers its own entry.
            String incidentClass = "Out of memory error:" + outOfMemoryError.getMessage();

            systemResourcesIncidents.add(incidentClass);
            return new ResolvedIncidentInfo(incidentClass, details, true);
        }
    }
}
