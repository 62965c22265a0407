/*
 * Holds one SIP account's configuration as a plain bean that PersistenceManager turns into Gson
 * JSON. Because the annotation allows multiple instances, each account is saved under the
 * voip.account prefix with its own numeric index: the account name is stored at <index>.name and
 * the JSON at <index>.data. String getters turn null into an empty string, so callers can test
 * length without a null check. The boolean fields default to false, and the transport defaults to
 * TCP.
 */
package com.lanralin.instavoip.android.softphone.objects;

/**
 * allowMultiple makes PersistenceManager look up an index by account name, compared ignoring case,
 * so saving again under an existing name overwrites that slot instead of adding one.
 */
@Persistable(allowMultiple = true, prefixString ="voip.account")
public class AccountSettings {

	private String accountLabel;
	
	private boolean useMobileData;
	private boolean accountEnabled;
	
	private String displayName;
	private String userName;
	private String domainName;
	
	private String authUserName;
	private String authPassword;
	
	private String proxyServer;
	/**
	 * The port is kept as text, for example "4040", and is neither parsed nor range-checked here.
	 */
	private String proxyPort;
	
	/**
	 * Kept as text like the port; the sample account below uses "3600".
	 */
	private String registrationLifetime;
	private boolean registrationKeepAlive;
	private boolean registrationRegistarCaching;
	
	private TransportType transportType;

    /**
     * Gson uses this no-argument constructor when reading saved JSON, so an account whose JSON has
     * no transport value loads as TCP.
     */
    public AccountSettings() {
        super();

        //  Default to TCP transport
        transportType = TransportType.TCP;
    }

    /**
     * Copies every field one by one from as, which must not be null.
     */
    public AccountSettings(AccountSettings as)
	{
		super();
		this.accountLabel = as.accountLabel;		
		this.useMobileData = as.useMobileData;		
		this.accountEnabled = as.accountEnabled;
		this.displayName = as.displayName;
		this.userName = as.userName;
		this.domainName = as.domainName;
		this.authUserName = as.authUserName;
		this.authPassword = as.authPassword;
		this.proxyServer = as.proxyServer;
		this.proxyPort = as.proxyPort;
		this.registrationLifetime = as.registrationLifetime;
		this.registrationKeepAlive = as.registrationKeepAlive;
		this.registrationRegistarCaching = as.registrationRegistarCaching;
        this.transportType = as.transportType;
	}
	
	/**
	 * Builds an account where each field holds a fixed sample value. Each string is its own field
	 * name, the port is "4040", the lifetime is "3600", every flag is true and the transport is
	 * TCP.
	 */
	public static AccountSettings dumpTest()
	{
		AccountSettings as = new AccountSettings();
		
		as.accountLabel = "accountLabel";
		as.useMobileData = true;		
		as.accountEnabled = true;
		as.displayName = "displayName";
		as.userName = "userName";
		as.domainName = "domainName";
		as.authUserName = "authUserName";
		as.authPassword = "authPassword";
		as.proxyServer = "proxyServer";
		as.proxyPort = "4040";
		as.registrationLifetime = "3600";
		as.registrationKeepAlive = true;
		as.registrationRegistarCaching = true;
        as.transportType = TransportType.TCP;

		return as;
	}
	
	public String getAccountLabel()
	{
		// Null becomes "", as in every String getter of this class, so none of them returns null.
		return (accountLabel == null) ? "" : accountLabel;
	}
	public void setAccountLabel(String displayName)
	{
		this.accountLabel = displayName;
	}

	public boolean isUseMobileData()
	{
		return useMobileData;
	}
	public void setUseMobileData(boolean useMobileData)
	{
		this.useMobileData = useMobileData;
	}
	
	public boolean isAccountEnabled()
	{
		return accountEnabled;
	}
	public void setAccountEnabled(boolean enabled)
	{
		this.accountEnabled = enabled;
	}

	public String getDisplayName()
	{
		return (displayName == null) ? "" : displayName;
	}
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getUserName()
	{
		return (userName == null) ? "" : userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getDomainName()
	{
		return (domainName == null) ? "" : domainName;
	}
	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}
	
	public String getAuthUserName()
	{
		return (authUserName == null) ? "" : authUserName;
	}
	public void setAuthUserName(String authUserName)
	{
		this.authUserName = authUserName;
	}
	
	public String getAuthPassword()
	{
		return (authPassword == null) ? "" : authPassword;
	}
	public void setAuthPassword(String authPassword)
	{
		this.authPassword = authPassword;
	}
	
	public String getProxyServer()
	{
		return (proxyServer == null) ? "" : proxyServer;
	}
	public void setProxyServer(String proxyServer)
	{
		this.proxyServer = proxyServer;
	}

	public String getProxyPort()
	{
		return (proxyPort == null) ? "" : proxyPort;
	}
	public void setProxyPort(String proxyPort)
	{
		this.proxyPort = proxyPort;
	}
	
	public String getRegistrationLifetime()
	{
		return (registrationLifetime == null) ? "" : registrationLifetime;
	}
	public void setRegistrationLifetime(String registrationLifetime)
	{
		this.registrationLifetime = registrationLifetime;
	}

	public boolean isRegistrationKeepAlive()
	{
		return registrationKeepAlive;
	}
	public void setRegistrationKeepAlive(boolean registrationKeepAlive)
	{
		this.registrationKeepAlive = registrationKeepAlive;
	}
	
	public boolean isRegistrationRegistarCaching()
	{
		return registrationRegistarCaching;
	}
	public void setRegistrationRegistarCaching(boolean registrationRegistarCaching)
	{
		this.registrationRegistarCaching = registrationRegistarCaching;
	}

    public TransportType getTransportType()
    {
        // Unlike the String getters this has no fallback, so it returns null if null was set or
        // copied in.
        return this.transportType;
    }
    public void setTransportType(TransportType transportType)
    {
        this.transportType = transportType;
    }
}
