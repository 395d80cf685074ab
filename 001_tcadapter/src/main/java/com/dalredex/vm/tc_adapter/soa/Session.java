/*
 * Keeps one Teamcenter connection, the logged-in user and lazily built service objects in static
 * fields that every caller shares. The expected order is connect, then login (or getUser, which
 * logs in on demand), then the service getters. connect rebuilds the connection and drops cached
 * services, and logout clears only the user, so the connection stays usable. chkServiceData scans
 * responses for partial errors, throwing on any whose code the caller did not list.
 * printServiceDataObject echoes the created, updated and deleted objects.
 */
package com.dalredex.vm.tc_adapter.soa;

import com.teamcenter.services.strong.cad.StructureManagementService;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core.FileManagementService;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ErrorStack;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.User;

import org.apache.commons.httpclient.HttpState;

/**
 * Holds the static Teamcenter connection, the logged-in user and the cached service instances.
 * 
 */
public class Session {
    private static Connection connection = null;
    /**
     * Created once and reused by every connection; connect hands it to the Connection and login
     * reads the stored credentials from it.
     */
    private static CredentialMgr credentialManager = new CredentialMgr();
   
    private static User user = null;
    
    private static DataManagementService	dmService	= null;
    private static StructureManagementService smService = null;
    private static SessionService 			sService	= null;
    private static FileManagementService 	fService	= null;
    
    /**
     * Opens a connection to the given endpoint, using HTTP for http URLs and IIOP otherwise.
     * 
     * @return Connection Object
     * @throws Exception if a user is already logged in
     */
    
    public static Connection connect(String strEndPoint) throws Exception{
        // Only the user is checked, so reconnecting after logout, or before any login, is allowed.
        if (user != null)
            throw new Exception("User already logged in, try logout first");
        String protocol = "";
        // Both "http" and "https" endpoints match here and use HTTP; any other scheme falls back
        // to IIOP.
        if (strEndPoint.startsWith("http"))
			protocol = "HTTP";
		else
			protocol = "IIOP";
        connection = new Connection(strEndPoint, new HttpState(), credentialManager, "REST", protocol, false);
        // Services cached from an earlier connection would keep talking to it, so clearing them
        // makes each getter rebuild against the new connection.
        sService = null; dmService = null; smService = null; fService = null;
        return connection;
    }
    
    public static Connection getConnection() throws Exception{
    	if(connection != null)
    		return connection;
    	throw new Exception("Not connected");
    }
    
    public static User getUser() throws Exception{
    	// After a logout the next call logs in again with the stored credentials, as any service call does.
    	if(user == null && connection != null)
    		login();
    	return user;
    }
    
    public static User login() throws Exception{
    	// Reads six entries by position, so fewer than six entries fails with an index exception
    	// before any service call.
    	String credentials[] = credentialManager.getCredentials();
		// Only the user is kept from the login response; the rest of it is discarded.
		user = get_S_Service().login(credentials[0], credentials[1], credentials[2], credentials[3], credentials[4], credentials[5]).user;
		return user;
    }
    
    public static User login(String userName , String userPassword , String userGroup) throws Exception{
    	// These setters fill the credential manager that login() reads, so later automatic
    	// re-logins reuse the same name, password and group.
    	credentialManager.setGroupRole(userGroup, "");
		credentialManager.setUserPassword(userName, userPassword, "-");
		return login();
    }
    
    public static void logout() throws Exception{
    	// If the service logout throws, user stays set and a new connect is still refused.
    	get_S_Service().logout();
    	user = null;
    }
      
    /**
     * Each service is made once, from the connection current at its first call, and kept until the
     * next connect; this throws "Not connected" until connect has run.
     */
    public static SessionService get_S_Service() throws Exception{
    	if(sService == null)
    		sService = SessionService.getService(getConnection());  // connection static method of Session class
        return sService;
    }
    
    public static DataManagementService get_DM_Service() throws Exception {
    	if(dmService == null)
    		dmService = DataManagementService.getService(getConnection()); // connection static method of Session class;
    	return dmService;
    }
	
    public static StructureManagementService get_SM_Service() throws Exception {
    	if(smService == null)
    		smService = StructureManagementService.getService(getConnection()); // connection static method of Session class;
		return smService;
	}
    
    public static FileManagementService get_F_Service() throws Exception{ 
    	if(fService == null)
    		fService = FileManagementService.getService(getConnection());  // connection static method of Session class
        return fService;
    }
    
    /**
     * Returns the same array, so the call can wrap a service result inline; an empty array prints
     * nothing.
     */
    public static ServiceData[] printServiceDataObject(ServiceData[] serviceDatas) throws Exception {
    	for(ServiceData serviceData : serviceDatas){
    		int lenOfCreatedObjects = serviceData.sizeOfCreatedObjects();
    		// The post-decrement tests the old count but the body sees the new one, so with 3
    		// objects the indexes printed are 2, 1, 0.
    		while (lenOfCreatedObjects-- > 0) {
    			System.out.println("  [SD:CREATED] " + lenOfCreatedObjects + ". " + serviceData.getCreatedObject(lenOfCreatedObjects) + ", UID=" + serviceData.getCreatedObject(lenOfCreatedObjects).getUid());
    		}
    		int lenOfUpdatedObjects = serviceData.sizeOfUpdatedObjects();
    		while (lenOfUpdatedObjects-- > 0) {
                System.out.println("  [SD:UPDATED] " + lenOfUpdatedObjects + ". " + serviceData.getUpdatedObject(lenOfUpdatedObjects) + ", UID=" + serviceData.getUpdatedObject(lenOfUpdatedObjects).getUid() );
            }
    		int lenOfDeletedObjects = serviceData.sizeOfDeletedObjects();
    		while (lenOfDeletedObjects-- > 0) {
                System.out.println("  [SD:DELETED] " + lenOfDeletedObjects + ". UID=" + serviceData.getDeletedObject(lenOfDeletedObjects));
            }
    	}
		return serviceDatas;
    }
    
    /**
     * Drops the returned status code; an error that is not ignored still throws.
     */
    public static void chkServiceData(Object response) throws Exception {
    	chkServiceData(response, null);
    }
    
    /**
     * A 0 in errorCollection ignores every code, and any other entry ignores only that code.
     * Example: with {7}, a partial error coded 7 does not throw, shows up as a warning and returns
     * 7. With no ignored errors, the result is 0.
     */
    public static int chkServiceData(Object response, int[] errorCollection) throws Exception {
    	
    	if(response == null)
    		return 0;
    	
    	Object[] objectResponse = {response};
    	
    	// An array response is checked element by element and a single object is wrapped; elements
    	// that are not ServiceData are skipped.
    	if(response.getClass().isArray()) {
    		objectResponse = (Object[]) response;
    	}
   			    	
    	String strErrorMessage = "";
    	String strWarnMessage = "";
    	int statusChecked = 0;    	
    	
    	for( int jx = 0; jx < objectResponse.length; jx++) {
    		if(objectResponse[jx] instanceof ServiceData) {
    			ServiceData serviceData = (ServiceData) objectResponse[jx];
			
			int lenOfPartialError = serviceData.sizeOfPartialErrors();
			if (lenOfPartialError > 0) {
				for( int ix = 0 ; ix < lenOfPartialError ; ix++){	//sum all messages
					ErrorStack errorStack = serviceData.getPartialError(ix);
					String[] errorMessages = errorStack.getMessages();
					int[] errorCodes = errorStack.getCodes();
					for(int iy = 0; errorMessages != null && iy < errorMessages.length; iy++ ){
						boolean ignore = false;
						if(errorCollection != null)
							for(int jy = 0; jy < errorCollection.length; jy++) {
								// The first match ends the search; a later ignored error
								// overwrites statusChecked, so the last one wins.
								if(errorCollection[jy] == 0  || errorCollection[jy] == errorCodes[iy]) {
									statusChecked = errorCodes[iy];
									ignore = true;
									break;
								}								
							}
						if(!ignore)
							strErrorMessage += errorMessages[iy] + "(" + errorCodes[iy] + ") \\\\ ";
						// Every message goes into the warning text, whether ignored or not.
						strWarnMessage += errorMessages[iy] + "(" + errorCodes[iy] + ") \\\\ ";
					}
				}
			}
    		}
    	}
    	
		// Throwing first means the warning is printed only when all partial errors were ignored.
		if (strErrorMessage != "") {
			throw new Exception(strErrorMessage);
		}
		if (strWarnMessage != "") {
			System.out.println("[ WARNING ] : " + strWarnMessage);
		}

    	return statusChecked;
    }    
}
