/*
 * Supplies a Swing component on request. Simple always returns the component it was given, while
 * MVC asks its AbstractMVC for the view on each call, so it returns whatever getView gives at that
 * moment.
 */
package com.calsatro.d20.laf;

import com.lorbenix.jadvanced.mvc.AbstractMVC;

import java.awt.Component;

public interface ComponentProvider {
    Component provideComponent();

    class Simple implements ComponentProvider {

        private final Component component;

        public Simple(final Component component) {
            this.component = component;
        }

        public Component provideComponent() {
            return this.component;
        }
    }

    class MVC implements ComponentProvider {
        private final AbstractMVC mvc;

        public MVC(final AbstractMVC mvc) {
            this.mvc = mvc;
        }

        public Component provideComponent() {
            return this.mvc.getView();
        }
    }
}
