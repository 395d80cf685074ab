package com.teamcenter.rac.aif;

import com.teamcenter.rac.aif.kernel.InterfaceAIFComponent;

import java.util.Arrays;

/** Stand-in for the rich client (see README): the open application and the components the user selected in it. */
public class AbstractAIFUIApplication {
	private final InterfaceAIFComponent[] targets;

	public AbstractAIFUIApplication(InterfaceAIFComponent[] targets) {
		this.targets = targets;
	}

	public InterfaceAIFComponent[] getTargetComponents() {
		return targets;
	}

	@Override
	public String toString() {
		return "Application" + Arrays.toString(targets);
	}
}
