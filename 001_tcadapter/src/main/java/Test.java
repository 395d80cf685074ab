/*
 * Logs in to a Teamcenter server through its SOA client services, looks up one item revision by
 * id, opens a BOMWindow on it and expands the window's top BOM line by one level or by all levels.
 * Each step prints the elapsed time before and after it. The arguments are the item id, the
 * revision id and the server URL, with defaults when none are given. The anonymous credential
 * manager feeds both the Connection and the explicit login call. After login, the session, data
 * management and structure services share that connection, and logout runs in a finally block.
 */
import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidCredentialsException;
import com.teamcenter.schemas.soa._2006_03.exceptions.InvalidUserException;
import com.teamcenter.services.strong.cad.StructureManagementService;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsInfo;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSAllLevelsPref;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelInfo;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelPref;
import com.teamcenter.services.strong.cad._2008_06.StructureManagement.ExpandPSOneLevelResponse2;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2006_03.Session;
import com.teamcenter.services.strong.core._2007_01.DataManagement;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.CredentialManager;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.BOMWindow;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.common.ObjectPropertyPolicy;
import com.teamcenter.soa.exceptions.CanceledOperationException;

import org.apache.commons.httpclient.HttpState;

/**
 * Example client which logs in to a Teamcenter server, opens a BOMWindow for an item revision
 * and expands its structure.
 */
public class Test
{
    /** Item id used when no arguments are given. */
    private static final String testPartId = "RAS-019501";

	/**
	 * Defines credentials used by the client to login to the server.
	 */

    private static CredentialManager credentialManager = new CredentialManager() {

		// These are default login values that the setters overwrite.
		// getCredentials(InvalidUserException) returns them in the order name, password, group,
		// role, locale, discriminator, which is the order main reads as indexes 0 to 5.
		private String name = "infodba";
		private String password = "PASSWORD_PLACEHOLDER";
		private String group = "";
		private String role = "";
		private String locale = "";
		private String discriminator = "SoaAppX";

		@Override
		public int getCredentialType()
		{
			return 2;
		}

		@Override
		public void setUserPassword(String name, String password, String discriminator)
		{
			this.name = name;
			this.password = password;
			this.discriminator = discriminator;
		}

		@Override
		public void setGroupRole(String group, String role)
		{
			this.group = group;
			this.role = role;
		}

		@Override
		public String[] getCredentials(InvalidUserException e) throws CanceledOperationException
		{
			return new String[] { name, password, group, role, locale, discriminator };
		}

		@Override
		public String[] getCredentials(InvalidCredentialsException e) throws CanceledOperationException
		{
			// A rejected login is not retried with other values; throwing
			// CanceledOperationException ends the attempt.
			throw new CanceledOperationException("Login failed");
		}
	};


    /**
     * Arguments: item id, revision id, server URL.
     */
    public static void main(String... tc) throws Exception
    {
		// The defaults apply only when there are no arguments. With one or two arguments, reading
		// tc[1] or tc[2] throws ArrayIndexOutOfBoundsException. With none, the item is testPartId,
		// the revision is "00" and the default URL is used.
		tc = tc.length == 0 ? new String[] { testPartId, "00", "http://tc-server.example:33881/tc" } : tc;
		
        // The local testPartId shadows the static field, so from here on it means tc[0].
        final String
        	testPartId = tc[0],
        	rev = tc[1];
		String
			tcServerURL = tc[2];
		boolean expanded = false;


		/***** Utility stuff ***********/

		final Object timer = new Object()							// Anonymous inner class for timing
		{
			// toString prints the seconds since this object was created. For example, 1234 ms
			// prints "{1.234} ", so every log line built with timer starts with the elapsed time.
			long initT = System.currentTimeMillis();

			@Override
			public String toString()
			{ return "{" + (System.currentTimeMillis() - initT) / 1000.0 + "} "; }
		};


		/***** Create connection ********/

		System.out.println(timer + "---> Open connection: " + tcServerURL);
		// The connection keeps this credential manager, and the login below sends the same six
		// values.
		final Connection conn = new Connection(tcServerURL, new HttpState(), credentialManager, "REST", "HTTP", false);
        System.out.println(timer + "<--- [OK] " + conn);


		/***** Create Services **********/

        SessionService    sessionService    = SessionService.getService(conn);
        DataManagementService dmService     = DataManagementService.getService(conn);
        StructureManagementService smService = StructureManagementService.getService(conn);


        /***** Login ********************/

		String[] credential = credentialManager.getCredentials((InvalidUserException)null);
        System.out.println(timer + "---> Login: " + credential[0]);
        // If login throws, the try block has not started yet, so logout is not attempted.
        Session.LoginResponse lr = sessionService.login(credential[0], credential[1], credential[2], credential[3], credential[4], credential[5]);
		System.out.println(timer + "<--- [OK] User instance: " + lr.user);
		// logged out at the end even when a step below fails
		try {
		
		
		/***** Define property policy ***********/
		
		final ObjectPropertyPolicy policy = new ObjectPropertyPolicy();
		// This asks the server to return the top_line property with BOMWindow objects, so
		// get_top_line below can read it from the returned window.
		policy.addType("BOMWindow", new String[] { "top_line" });
		sessionService.setObjectPropertyPolicy(policy);


        /***** Get ItemRevision **********/

        System.out.println(timer + "---> Get ItemRevision instance: " + testPartId + "/" + rev);
        final DataManagement.GetItemFromIdInfo[] getItemFromIdInfos = {new DataManagement.GetItemFromIdInfo()};
		getItemFromIdInfos[0].itemId = testPartId;
		getItemFromIdInfos[0].revIds = new String[] { rev };
		DataManagement.GetItemFromIdPref getItemFromIdPref = new DataManagement.GetItemFromIdPref();
		DataManagement.GetItemFromIdResponse itemResponse = dmService.getItemFromId(getItemFromIdInfos, 1, getItemFromIdPref);
		// This assumes the lookup returned at least one item with at least one revision. If either
		// array is empty, the index throws.
		final ItemRevision topItemRevision = itemResponse.output[0].itemRevOutput[0].itemRevision;
		System.out.println(timer + "<--- [OK] " + topItemRevision);


        /***** Open BOMWindow **********/

        System.out.println(timer + "---> Create BOMWindow instance");
		StructureManagement.CreateBOMWindowsInfo[] bomInfo = { new StructureManagement.CreateBOMWindowsInfo() };
		bomInfo[0].itemRev = topItemRevision;
		StructureManagement.CreateBOMWindowsResponse bomResponse = smService.createBOMWindows(bomInfo);
		// createBOMWindows returns one output per info entry, so output[0] belongs to the single
		// bomInfo element.
		final BOMWindow bomWindow = bomResponse.output[0].bomWindow;
		System.out.println(timer + "<--- [OK] " + bomWindow);


        /***** Get top bom line **********/

        System.out.println(timer + "---> Get top BOMLine instance");
		final BOMLine topBOMLine = (BOMLine)bomWindow.get_top_line();
		System.out.println(timer + "<--- [OK] " + topBOMLine);
        

        /***** Expand all levels or only the first level */

        if(expanded)
        {
        	System.out.println(timer + "---> Expand whole str");
			ExpandPSAllLevelsInfo info = new ExpandPSAllLevelsInfo();
			info.parentBomLines = new BOMLine[] { topBOMLine };
			info.excludeFilter = "None2";
			ExpandPSAllLevelsPref param = new ExpandPSAllLevelsPref();
			param.expItemRev = true;
			// The response is not read; this branch only reports success.
			smService.expandPSAllLevels(info, param);
			System.out.println(timer + "<--- [OK]");
        }
        else
        {
        	System.out.println(timer + "---> Expand first level");
			ExpandPSOneLevelInfo info = new ExpandPSOneLevelInfo();
			info.parentBomLines = new BOMLine[] { topBOMLine };
			info.excludeFilter = "None2";
			ExpandPSOneLevelPref param = new ExpandPSOneLevelPref();
			param.expItemRev = true;
			
			ExpandPSOneLevelResponse2 expLevelResponse = smService.expandPSOneLevel(info, param);
			// output[0] holds the children of the single parent line passed in info, and only
			// their count is printed.
			System.out.println(timer + "<--- [OK] Child count: " + expLevelResponse.output[0].children.length);
        }


        /***** Logout ******************************************************************/

		} finally {
        // This runs after success or after an exception in the steps above, so the session is
        // logged out either way while the exception still propagates.
        System.out.println(timer + "---> Logout");
        sessionService.logout();
        System.out.println(timer + "<--- [OK]");
		}
    }
}
