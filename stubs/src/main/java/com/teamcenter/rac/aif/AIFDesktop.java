package com.teamcenter.rac.aif;

/** Stand-in for the rich client (see README): the desktop with its current application, set by the host. */
public class AIFDesktop {
	private static AIFDesktop active;
	private final AbstractAIFUIApplication application;

	public AIFDesktop(AbstractAIFUIApplication application) {
		this.application = application;
		active = this;
	}

	public static AIFDesktop getActiveDesktop() {
		return active;
	}

	public AbstractAIFUIApplication getCurrentApplication() {
		return application;
	}
}
