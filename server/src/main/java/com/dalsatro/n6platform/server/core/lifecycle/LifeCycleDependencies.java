package com.dalsatro.n6platform.server.core.lifecycle;

import com.dalsatro.n6platform.util.basic.AssertionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class describes under what circumstances
 * a component has to be started.
 * <br>
 * There are four types of dependencies:
 * <ol>
 * <li><em>startupAfter</em> dependency provides startup of the component
 * after referenced components. Thus components should be started 
 * in a sequence.</li> 
 * <li><em>startupBefore</em> dependency provides startup of the component
 * before referenced components. Thus components should be started 
 * in the reverse sequence.</li>
 * <li><em>shutdownAfter</em> dependency provides shutdown of the component 
 * after referenced components. Thus components should be stopped
 * in a sequence. </li>
 * <li><em>shutdownBefore</em> dependency provides shutdown of the component
 * before referenced components. Thus components should be stopped
 * in the reverse sequence.</li>
 * </ol>
 */
public class LifeCycleDependencies {

    /**
     * This is a {@link LifeCycleDependencies} object that
     * does not have any dependency
     */
    public static final LifeCycleDependencies NO_DEPENDENCIES = new LifeCycleDependencies(Collections.emptySet(),
            Collections.emptySet(), Collections.emptySet(), Collections.emptySet()
    );

    /**
     * Class for building instances of
     * {@link LifeCycleDependencies}
     */
    public static class Builder {

        /**
         * Collection of {@link LifeCycleComponent} that should be started after the current
         * {@link LifeCycleComponent}
         */
        private Collection<? extends LifeCycleComponent> startupBefore = Collections.emptySet();

        /**
         * Collection of {@link LifeCycleComponent} that should be started before the current
         * {@link LifeCycleComponent}
         */
        private Collection<? extends LifeCycleComponent> startupAfter = Collections.emptySet();

        /**
         * Collection of {@link LifeCycleComponent} that should be stopped after the current
         * {@link LifeCycleComponent}
         */
        private Collection<? extends LifeCycleComponent> shutdownBefore = Collections.emptySet();

        /**
         * Collection of {@link LifeCycleComponent} that should be stopped before the current
         * {@link LifeCycleComponent}
         */
        private Collection<? extends LifeCycleComponent> shutdownAfter = Collections.emptySet();

        /**
         * @param startupBefore collection of {@link LifeCycleComponent} references
         * @return this builder
         */
        public Builder startupBefores(Collection<? extends LifeCycleComponent> startupBefore) {
            // Each setter replaces the collection held so far rather than adding to it, so calling
            // startupBefores twice keeps only the second argument.
            this.startupBefore = AssertionUtils.notNull(startupBefore, "startupBefore");
            return this;
        }

        /**
         * @param startupAfter collection of {@link LifeCycleComponent} references
         * @return this builder
         */
        public Builder startupAfters(Collection<? extends LifeCycleComponent> startupAfter) {
            this.startupAfter = AssertionUtils.notNull(startupAfter, "startupAfter");
            return this;
        }

        /**
         * @param shutdownBefore collection of {@link LifeCycleComponent} references
         * @return this builder
         */
        public Builder shutdownBefores(Collection<? extends LifeCycleComponent> shutdownBefore) {
            this.shutdownBefore = AssertionUtils.notNull(shutdownBefore, "shutdownBefore");
            return this;
        }

        /**
         * @param shutdownAfter collection of {@link LifeCycleComponent} references
         * @return this builder
         */
        public Builder shutdownAfters(Collection<? extends LifeCycleComponent> shutdownAfter) {
            this.shutdownAfter = AssertionUtils.notNull(shutdownAfter, "shutdownAfter");
            return this;
        }

        /**
         * @return {@link LifeCycleDependencies} object built of
         * setup of this builder
         */
        public LifeCycleDependencies build() {
            // Each build wraps the collections the builder currently holds, so a builder reused
            // after build shares those collections with the earlier result.
            return new LifeCycleDependencies(this);
        }
    }

    /**
     * Collection of {@link LifeCycleComponent} that should be started after the current
     * {@link LifeCycleComponent}
     */
    private final Collection<? extends LifeCycleComponent> startupBefore;

    /**
     * Collection of {@link LifeCycleComponent} that should be started before the current
     * {@link LifeCycleComponent}
     */
    private final Collection<? extends LifeCycleComponent> startupAfter;

    /**
     * Collection of {@link LifeCycleComponent} that should be stopped after the current
     * {@link LifeCycleComponent}
     */
    private final Collection<? extends LifeCycleComponent> shutdownBefore;

    /**
     * Collection of {@link LifeCycleComponent} that should be stopped before the current
     * {@link LifeCycleComponent}
     */
    private final Collection<? extends LifeCycleComponent> shutdownAfter;

    /**
     * Constructor for class {@link LifeCycleDependencies} taking the dependencies from a builder
     *
     * @param builder builder holding the dependencies
     */
    private LifeCycleDependencies(Builder builder) {
        // All four parameters share one type, so the order startupBefore, startupAfter,
        // shutdownBefore, shutdownAfter must match the other constructor; swapping two still
        // compiles and silently reverses an ordering.
        this(builder.startupBefore, builder.startupAfter, builder.shutdownBefore, builder.shutdownAfter);
    }

    /**
     * Constructor for class {@link LifeCycleDependencies}
     *
     * @param startupBefore
     * @param startupAfter
     * @param shutdownBefore
     * @param shutdownAfter
     */
    private LifeCycleDependencies(Collection<? extends LifeCycleComponent> startupBefore,
            Collection<? extends LifeCycleComponent> startupAfter,
            Collection<? extends LifeCycleComponent> shutdownBefore,
            Collection<? extends LifeCycleComponent> shutdownAfter) {

        // unmodifiableCollection wraps without copying: nobody can change the sets through this
        // object, but later changes to the passed collection still show through.
        // LifeCycleManagerImpl reads them once, when the component is registered.
        this.startupBefore = Collections.unmodifiableCollection(startupBefore);
        this.startupAfter = Collections.unmodifiableCollection(startupAfter);
        this.shutdownBefore = Collections.unmodifiableCollection(shutdownBefore);
        this.shutdownAfter = Collections.unmodifiableCollection(shutdownAfter);
    }

    /**
     * @return collection of resources that should be started after this one
     */
    public Collection<? extends LifeCycleComponent> getStartupBefore() {
        // The name says when this component starts relative to the listed ones, so
        // getStartupBefore lists components that start after it. LifeCycleManagerImpl adds an edge
        // from this component to each listed one.
        return startupBefore;
    }

    /**
     * @return collection of resources that should be started before this one
     */
    public Collection<? extends LifeCycleComponent> getStartupAfter() {
        // Listed components start before this one; for startupAfter(db) the manager adds an edge
        // from db to this component.
        return startupAfter;
    }

    /**
     * @return collection of resources that should be stopped after this one
     */
    public Collection<? extends LifeCycleComponent> getShutdownBefore() {
        // Listed components stop after this one, giving a shutdown edge from this component to
        // each of them.
        return shutdownBefore;
    }

    /**
     * @return collection of resources that should be stopped before this one
     */
    public Collection<? extends LifeCycleComponent> getShutdownAfter() {
        // Listed components stop before this one. All four getters return read-only views whose
        // mutators throw UnsupportedOperationException.
        return shutdownAfter;
    }

    /**
     * Helper method for building {@link LifeCycleDependencies} object
     * with 'startupAfter' dependencies
     * 
     * @param components {@link LifeCycleComponent} that should be started
     * before the dependent one
     * @return {@link LifeCycleDependencies} object 
     * with defined 'startupAfter' dependencies
     */
    public static LifeCycleDependencies startupAfter(LifeCycleComponent... components) {
        // For startupAfter(a, b) the result holds startupAfter = [a, b] and three empty
        // collections, so a and b start before the dependent component. With no arguments the
        // ordering is the same as NO_DEPENDENCIES.
        return new Builder()
                .startupAfters(prepareComponents(components))
                .build();
    }

    /**
     * Helper method for building {@link LifeCycleDependencies} object
     * with 'startupBefore' dependencies
     * 
     * @param components {@link LifeCycleComponent} that should be started
     * after the dependent one
     * @return {@link LifeCycleDependencies} object 
     * with defined 'startupBefore' dependencies
     */
    public static LifeCycleDependencies startupBefore(LifeCycleComponent... components) {
        return new Builder()
                .startupBefores(prepareComponents(components))
                .build();
    }

    /**
     * Helper method for building {@link LifeCycleDependencies} object
     * with 'shutdownBefore' dependencies
     * 
     * @param components {@link LifeCycleComponent} that should be stopped
     * after the dependent one
     * @return {@link LifeCycleDependencies} object 
     * with defined 'shutdownBefore' dependencies
     */
    public static LifeCycleDependencies shutdownBefore(LifeCycleComponent... components) {
        return new Builder()
                .shutdownBefores(prepareComponents(components))
                .build();
    }

    /**
     * Helper method for building {@link LifeCycleDependencies} object
     * with 'shutdownAfter' dependencies
     * 
     * @param components {@link LifeCycleComponent} that should be stopped
     * before the dependent one
     * @return {@link LifeCycleDependencies} object 
     * with defined 'shutdownAfter' dependencies
     */
    public static LifeCycleDependencies shutdownAfter(LifeCycleComponent... components) {
        // Each helper fills one kind of dependency only; use Builder to combine startup and
        // shutdown dependencies in one object.
        return new Builder()
                .shutdownAfters(prepareComponents(components))
                .build();
    }

    /**
     * Method to convert array to list 
     * 
     * @param components array of dependent {@link LifeCycleComponent}
     * @return list of dependent {@link LifeCycleComponent}
     */
    private static List<LifeCycleComponent> prepareComponents(LifeCycleComponent... components) {
        // Arrays.asList keeps the varargs array as backing store, so the list has a fixed size and
        // reflects later writes to an array passed explicitly. Duplicate entries are kept.
        return Arrays.asList(
                AssertionUtils.notNull(components, "componenets")
        );
    }
}
