/*
 * Command handler that does nothing: Do returns null, and handleRet ignores the result.
 */
package com.dalredex.vm.tc_adapter.uface;

public class M_Base implements Dispatcher.CmdHandler {

	@Override
	public Object Do(String cmd, Dispatcher d) throws Exception {
		return null;
	}

	@Override
	public void handleRet(String cmd, Object cmdRet, Dispatcher d) {
	}
}
