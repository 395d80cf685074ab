package com.teamcenter.rac.aif.kernel;

/** Stand-in for the rich client (see README): any component the client shows. */
public interface InterfaceAIFComponent {
}
