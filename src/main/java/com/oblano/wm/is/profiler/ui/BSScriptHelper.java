package com.oblano.wm.is.profiler.ui;

/**
 * Names the script variables that the result browser's tree rows use for their icons and overlay
 * arrays, and declares them all.
 */
public final class BSScriptHelper
{
	public static final String	EOL = "\n";

	private static final String	GENERIC_ICON_VAR = "icSvc";
	private static final String	UNLICENSED_ICON_VAR = "icUnl";
	private static final String	OVERLAY_ARRAY_VAR_PREFIX = "ovl";

	/** Service type, its icon's variable and image. */
	private static final String[][]	SERVICE_TYPE_ICONS = {
		{ "flow", "icFlow", "images/tree_flow.gif" },
		{ "java", "icJava", "images/tree_java.gif" },
		{ "c", "icC", "images/tree_c.gif" },
		{ "adapter", "icAdapter", "images/tree_adapter.gif" } };


	//	--------------------------------------------------------------------------
	public void renderVariableNameDeclarations(StringBuffer target)
	{
		target.append("var ").append(GENERIC_ICON_VAR).append("='images/tree_service.gif';").append(EOL);
		target.append("var ").append(UNLICENSED_ICON_VAR).append("='images/tree_unlicensed.gif';").append(EOL);

		for (int xIdx = 0; xIdx < SERVICE_TYPE_ICONS.length; xIdx++)
			target.append("var ").append(SERVICE_TYPE_ICONS[xIdx][1]).append("='").append(SERVICE_TYPE_ICONS[xIdx][2]).append("';").append(EOL);

		// One array per overlay state: false root, with exceptions, both or none.
		target.append("var ").append(getOverlayArrayVariableName(0)).append("=[];").append(EOL);
		target.append("var ").append(getOverlayArrayVariableName(OverlayState.FALSE_ROOT)).append("=['images/ovl_falseroot.gif'];").append(EOL);
		target.append("var ").append(getOverlayArrayVariableName(OverlayState.WITH_EXCEPTIONS)).append("=['images/ovl_exceptions.gif'];").append(EOL);
		target.append("var ").append(getOverlayArrayVariableName(OverlayState.FALSE_ROOT | OverlayState.WITH_EXCEPTIONS))
			.append("=['images/ovl_falseroot.gif','images/ovl_exceptions.gif'];").append(EOL);
	}


	//	--------------------------------------------------------------------------
	/**
	 * An unknown type gets the generic service icon.
	 */
	public String getIconVariableName(String serviceType)
	{
		for (int xIdx = 0; xIdx < SERVICE_TYPE_ICONS.length; xIdx++)
		{
			if (SERVICE_TYPE_ICONS[xIdx][0].equals(serviceType))
				return SERVICE_TYPE_ICONS[xIdx][1];
		}

		return GENERIC_ICON_VAR;
	}


	//	--------------------------------------------------------------------------
	/**
	 * For entries without a type: the unlicensed icon for unlicensed entries, else the generic one.
	 */
	public String getIconVariableName(String serviceName, boolean isUnlicensed)
	{
		return isUnlicensed ? UNLICENSED_ICON_VAR : GENERIC_ICON_VAR;
	}


	//	--------------------------------------------------------------------------
	public OverlayState getOverlayState()
	{
		return new OverlayState();
	}


	//	--------------------------------------------------------------------------
	public String getOverlayArrayVariableName(int overlayState)
	{
		return OVERLAY_ARRAY_VAR_PREFIX + overlayState;
	}


	//	--------------------------------------------------------------------------
	public static final class OverlayState
	{
		static final int	FALSE_ROOT = 1;
		static final int	WITH_EXCEPTIONS = 2;

		private int	mState = 0;


		//	--------------------------------------------------------------------------
		public void setFalseRoot(boolean value) { setFlag(FALSE_ROOT, value); }


		//	--------------------------------------------------------------------------
		public void setWithExceptions(boolean value) { setFlag(WITH_EXCEPTIONS, value); }


		//	--------------------------------------------------------------------------
		/**
		 * Both flags as one number: 1 for a false root, 2 with exceptions, 3 for both.
		 */
		public int getOverlayState() { return mState; }


		//	--------------------------------------------------------------------------
		private void setFlag(int flag, boolean value)
		{
			if (value)
				mState |= flag;
			else
				mState &= ~flag;
		}
	}
}
