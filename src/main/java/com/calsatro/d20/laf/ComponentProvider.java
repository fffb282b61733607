/*
 * Supplies a Swing component on demand through provideComponent. One nested implementation returns
 * a component fixed at construction; the other asks an MVC object for its view on every call.
 */
package com.calsatro.d20.laf;

import com.lorbenix.jadvanced.mvc.AbstractMVC;

import java.awt.Component;

public interface ComponentProvider {
	Component provideComponent();
	
	public static class MVC implements ComponentProvider {
		private final AbstractMVC mvc;
		
		public MVC(AbstractMVC mvc) {
			this.mvc = mvc;
		}
		
		public Component provideComponent() {
			return mvc.getView();
		}
	}
	
	public static class Simple implements ComponentProvider {
		private final Component component;
		
		public Simple(Component component) {
			this.component = component;
		}
		
		public Component provideComponent() {
			return component;
		}
	}
}
