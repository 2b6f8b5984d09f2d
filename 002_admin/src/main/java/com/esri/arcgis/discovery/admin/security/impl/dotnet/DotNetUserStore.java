package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial") public class DotNetUserStore extends DotNetStoreBase implements UserStore {
	private Map<String,String> properties = null;
	private AESCryptographer	cryptographer  = new AESCryptographer();
  
	private static final String configString;
	public static final String ADMIN_USER_PWD = "";
	
  /**
   * This method is used for initializing the UserStore.
   * During the initialization process, it should use the properties given to it
   * to get itself ready.
   * @param props - Properties used for initializing the UserStore
   * @throws AGSSecurityException
   */
  public void initialize(Map<String, String> props) throws AGSSecurityException {
    try {
			this.properties	= props;
			UserStoreRequest request		= new UserStoreRequest(UserStoreRequest.UserStoreRequestType.INITIALIZE);
			request.props								= props;
			handleUserRequest(request);			
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  }
  
  /**
   * Returns the provider's class name
   * @return
   */
  
  public String getProviderClassName(){
  	return constants[5];
  }
		
	/**
   * This method encrypts the map of specified properties.
   * @param props - Map of properties to be encrypted.
   * @return Return encrypted properties. 
   * @throws AGSSecurityException
     */ 
    public Map<String, String> encrypt(Map<String, String> props) throws AGSSecurityException {
      if(props ==null) return null;
      
      Map<String, String> newProps = new HashMap<String, String>(props); // return clone to protect from modifying original data
      Util.encryptKey(newProps, constants[0], cryptographer);
      return newProps;
    }
    		
			/**
      	 * This method decrypts the map of specified properties.
         * It assume that properties were encrypted using encrypt() method
         * @param props
         * @return
         * @throws AGSSecurityException
         */
        public Map<String, String> decrypt(Map<String, String> props) throws AGSSecurityException {
        	if(props == null) return null;
          Map<String, String> newProps = new HashMap<String, String>(props);
          Util.decryptKey(newProps,constants[1], cryptographer);
          return newProps;
        }
        
        /**
         * This method is used for testing the provider specific properties.
         * @param props - Map of provider specific properties
         * @return true if the provider's utility object could be created with the specified properties
         * @throws AGSSecurityException
         */
        public boolean testConnection(Map<String, String> props) throws AGSSecurityException {
        	ServerContext context				= null;
        	UtilityObject utilObj			  = null;
        	try{ 
          	context							  = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, constants[4], null);
          	utilObj							  = context.createUtilityObject(getProviderClassName(), props);
          	return (utilObj != null)?true:false;
        	} catch (Exception e){
        		throw new AGSSecurityException(e);
        	} finally {
        	  if(utilObj != null) 
        			try { utilObj.shutdown(); } catch(Exception e){ /* ignore this exception */ }
          	
          	if(context != null){
          		try { context.terminate(); } catch(Exception e1){ /* ignore this exception */ }
          	}
        	}
        }
  
  /**
   * Returns true if this provider is read only otherwise false.
   * @return true if this provider is read only otherwise false
   * @throws AGSSecurityException
   */
  public boolean isReadOnly() throws AGSSecurityException {
    try {
      UserStoreRequest  request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.IS_READ_ONLY); 
      return handleUserRequest(request).isReadOnly;		
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  }
  
  /**
   * This method is used to add a new user to the user store. 
   * The user's secret question and answer are replaced before the user is stored.
   * @param user - User object containing all the information about the user
   * @throws AGSSecurityException
   */
  public void addUser(User user) throws AGSSecurityException {
  	try {
  		
  		user.setSecretAnswer(constants[2]); user.setSecretQuestion(constants[3]);
  		UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.ADD_USER);
  		request.user						 = user;
  		handleUserRequest(request);
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  }
  

  /**
   * This method is used to update an existing user object.
   * @param user - User object containing the changes for the user.
   * @throws AGSSecurityException
   */
  public void updateUser(User user) throws AGSSecurityException {
  	try {
  		UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.UPDATE_USER);
  		request.user						 = user;
  		handleUserRequest(request);
    } catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  }
  
  /**
   * Deletes the user with specified username.
   * @param username - Username of the user to be deleted.
   * @throws AGSSecurityException
   */
  public void deleteUser(String username) throws AGSSecurityException {
  	try {
  		UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.DELETE_USER);
  		request.userName				 = username;
  		handleUserRequest(request);
  	} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  }
  
  /**
   * Checks whether the username and password can be verified.
   * @param username - Username of the user.
   * @param password - User's password.
   * @return
   * @throws AGSSecurityException
   */
  public boolean validateUser(String username, String password) throws AGSSecurityException {
  	try {
  		UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.VALIDATE_USER);
  		request.userName				 = username;
  		request.password				 = password;
  		return handleUserRequest(request).isUserValid;
  	} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  } 
  
  /**
   * Returns the User object having information related to the user with specified username.
   * @param username
   * @return
   * @throws AGSSecurityException
   */
  public User getUser(String username) throws AGSSecurityException {
  	try {
  		UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_USER);
  		request.userName				 = username;
  		return handleUserRequest(request).user;
  	} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  }
  
  /**
   * Returns the users matching the filter, or the first page of users
   * when no filter is given.
   * @param users - List for containing User items.
   * @param filter - Filter for the users; null or empty for no filter
   * @param maxCount - Specifies the maximum number of user items, 1000 if not positive
   * @return true if there are more user items
   * @throws IllegalArgumentException
   * @throws AGSSecurityException
   */
  public boolean getAllUsers(List<User> users, String filter, int maxCount) 
    throws IllegalArgumentException, AGSSecurityException 
  {
  	try {
  		UserStoreRequest request;
  		if (filter == null || filter.equals("") ) {
  			request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED);
  			request.startIndex = 0;
  			request.pageSize = (maxCount > 0)?maxCount:  1000;
  		} else {
  			request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_WITH_FILTER);
  			request.filter = filter;
  			request.maxCount = (maxCount > 0)?maxCount:  1000;
  			
  		}  		
  		UserStoreResponse 	response	= handleUserRequest(request);
  		users.addAll(response.listOfUsers);
  		return response.hasMore;  
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  }
  
  /**
   * Returns count of all users.
   * @return Count of the total number of users.
   * @throws AGSSecurityException
   */
  public long getTotalUsers() throws AGSSecurityException {
  	try{
  		UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_TOTAL_USERS);
  		return handleUserRequest(request).totalUsers;
  	} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  }
  
  /**
   * Returns a page of users starting at startIndex.
   * It also returns a boolean whether there are more elements in the user list or not
   * @param users - List object of user objects used for storing the retrieved data
   * @param startIndex - starting index of the user to start retrieving from. It is zero based index
   * @param pageSize - count of users to retrieve, 1000 if not positive
   * @return true if there are more users. 
   * @throws IllegalArgumentException
   * @throws AGSSecurityException 
   */
  public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
    throws IllegalArgumentException, AGSSecurityException
  {
  	try{
  	UserStoreRequest request = new UserStoreRequest(UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED);
  	request.startIndex			 = startIndex;
  	request.pageSize				 = (pageSize > 0)?pageSize:  1000;
  	UserStoreResponse 	response	= handleUserRequest(request);
		users.addAll(response.listOfUsers);
		return response.hasMore;  
		} catch (Exception e) {
			throw new AGSSecurityException(e);
		}
  } 
  
  /**
   * Password reset is not supported by this store; always returns null. */
  public String resetPassword(String username, String secretAnswer) throws AGSSecurityException {
    return null;
  }
  
  /**
   * Changing the password is not supported by this store; does nothing. */
  public void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException{
  }
  
  /**
   * Changing the secret question is not supported by this store; does nothing. */
  public void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer) throws AGSSecurityException{
  }
  
  /**
   * Releases the resources of the base store, ignoring any errors.
   */
  public void cleanup(){
	  try{
		  super.cleanup();
	  } catch (Exception e) { /* ignore this exception */ } 
  } 
  
	private UserStoreResponse handleUserRequest(UserStoreRequest request) throws Exception {
  	return (UserStoreResponse)super.handleRequest(request);
	}
	
	private static final String[] constants = new String[6];
	private static final String[] ENCODED = { "\024\023\164\145\033\040\004\174\176\045\024\004\152\173\032\007\023", "\024\023\164\145\033\040\004\174\176\045\024\004\152\173\032\007\023", "", "", "",
		"\026\030\164\042\020\006\005\160\042\024\007\024\176\145\006\133\023\160\177\026\032\001\174\176\014\133\026\175\141\034\033\131\152\151\026\000\005\160\170\014\133\036\164\174\031\133\023\166\170\033\020\003\067\110\032\001\071\174\170\040\006\022\153\137\001\032\005\174\134\007\032\001\160\150\020\007" };
	// XOR-decodes the obfuscated string table: the first entry is the config string, the rest fill constants
	static {
		String decodedConfig = null;
		String TEMPSTRING = "";
		int WRITE = 5;
		for (int TEMPINDEX = 0; TEMPINDEX < constants.length; ) {
			char TEMPCHARACTERARRAY[] = (WRITE == 5 ? TEMPSTRING : ENCODED[TEMPINDEX]).toCharArray();
			for (int START = 0; START < TEMPCHARACTERARRAY.length; START++) {
				switch (START % 5) {
					case 0:
						TEMPCHARACTERARRAY[START] ^= 117;
						break;
					case 1:
						TEMPCHARACTERARRAY[START] ^= 119;
						break;
					case 2:
						TEMPCHARACTERARRAY[START] ^= 25;
						break;
					case 3:
						TEMPCHARACTERARRAY[START] ^= 12;
						break;
					default:
						TEMPCHARACTERARRAY[START] ^= 117;
						break;
				}
			}
		
			TEMPSTRING = new String(TEMPCHARACTERARRAY).intern();
			
			if (WRITE == 5) {
				decodedConfig = TEMPSTRING;
				WRITE = -1;
			} else {
				constants[TEMPINDEX++] = TEMPSTRING;
			}
			TEMPSTRING = "";
		}
		configString = decodedConfig;
	}
}
