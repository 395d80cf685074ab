package com.teamcenter.rac.aif.kernel;

/** Stand-in for the rich client (see README): a component reached from another one. */
public class AIFComponentContext {
	private final InterfaceAIFComponent component;

	public AIFComponentContext(InterfaceAIFComponent component) {
		this.component = component;
	}

	public InterfaceAIFComponent getComponent() {
		return component;
	}
}
