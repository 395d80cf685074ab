package com.teamcenter.rac.kernel;

import standin.Rec;

/** Stand-in for the rich client (see README): a ConfigurationContext object of the stand-in store. */
public class TCComponentConfigurationContext extends TCComponent {
	TCComponentConfigurationContext(Rec r) {
		super(r);
	}
}
