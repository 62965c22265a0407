/*
 * Picks the local IPv4 address that SIP traffic should use, and offers helpers for reachability
 * checks and DNS SRV lookups. Every getSystemIpAddress call first defers to a registered
 * NetworkInfo extension. Without one, it tries the configured interface hints, then Android's
 * active connection (Ethernet or Wi-Fi), then a scan of all interfaces. The static hint list,
 * Android Context and extension are shared by all methods. setContext must be called before the
 * Android connectivity step can run, and the main account's proxy or domain must be set in the
 * info subsystem, or the default lookup returns null.
 */
package com.minovex.instavoip.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.minovex.instavoip.InstaVoIP;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

/**
 * Has only static members; the protected constructor leaves room for subclassing.
 */
public class Network {

    // Forms of interface hints: EXACT means the insta engine will search for a specific interface whose name matches
    // the hint EXACTLY as given here.
    // The other types offer different methods for performing the lookup,
    // for example, if the user wanted to target an interface with "eth" in the name, then the hint would just contain "eth"
    // and the hint type should be set to Type.CONTAINS. Type.REGEX allows the code to receive the hint data as a regex
    // expression that will be used to match the interface names.
    public static class InterfaceHint {
        private Type _type = Type.EXACT;
        private String _hint = "";

        /**
         * NO skips the hints, YES tries them before the other lookups, and ONLY (when hints exist)
         * returns only a hint-based result.
         */
        public enum Use {
            NO,
            YES,
            ONLY
        }

        public enum Type {
            NONE,
            EXACT,
            BEGINS_WITH,
            ENDS_WITH,
            CONTAINS,
            REGEX
        }

        public InterfaceHint(String hint) {
            _hint = hint;
            _type = Type.EXACT;
        }

        public InterfaceHint(String hint, Type type) {
            _hint = hint;
            _type = type;
        }

        public String getName() {
            return _hint;
        }

        public Type getType() {
            return _type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof InterfaceHint)) return false;
            InterfaceHint other = (InterfaceHint) o;
            return _type == other._type
                    && (_hint == null ? other._hint == null : _hint.equals(other._hint));
        }

        @Override
        public int hashCode() {
            int result = (_hint == null) ? 0 : _hint.hashCode();
            return 31 * result + ((_type == null) ? 0 : _type.hashCode());
        }
    }

    protected Network() {
    }

	private static final int DEFAULT_SERVER_PORT = 5060;
	/**
	 * Keys read from the info subsystem by getServerAddress to find the main account's server.
	 */
	private static final String INFO_ACCOUNT_PROXY_STRING = "voip.accounts[0].sip.proxy.address";
	private static final String INFO_ACCOUNT_PROXY_PORT_STRING = "voip.accounts[0].sip.proxy.port";
    private static final String INFO_ACCOUNT_DOMAIN_STRING = "voip.accounts[0].sip.domain";

    private static NetworkInfo networkInfoExtension;

    /**
     * Order matters: hints are tried in the order they were added, and the first one that yields
     * an address wins.
     */
    private static ArrayList<InterfaceHint> interfaceHints = new ArrayList<InterfaceHint>();
    private static Context context = null;

    public static void setContext(Context context) { Network.context = context; }

    public static void registerNetworkExtension(NetworkInfo networkInfoExtension) {
        Network.networkInfoExtension = networkInfoExtension;
    }

	public static void unregisterNetworkExtension() {
        networkInfoExtension = null;
    }

    /**
     * WifiInfo-style ints hold the address bytes in reverse on little-endian hosts, hence the
     * swap. For example, 0x0100A8C0 becomes 0xC0A80001, whose byte array C0 A8 00 01 prints as
     * 192.168.0.1. If getByAddress rejects the byte array, null is returned.
     */
    public static String ipAddrToString(int ipAddr) {
        byte[] ipByteArray;
        if(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddr = Integer.reverseBytes(ipAddr);
        }
        ipByteArray = BigInteger.valueOf(ipAddr).toByteArray();

        String ipAddressString;
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            ipAddressString = null;
        }
        return ipAddressString;
    }

    /**
     * Goes to the extension when one is registered; otherwise it resolves the server address and
     * tries the hints first (Use.YES).
     */
    public static String getSystemIpAddress() {
        String ipAddr = null;
        if(networkInfoExtension != null)
            ipAddr = networkInfoExtension.getSystemIpAddress();
        else
            ipAddr = getSystemIpAddressDefault();

        return ipAddr;
    }

    public static String getSystemIpAddressDefault() {
        return getSystemIpAddress(InterfaceHint.Use.YES, getServerAddress());
    }

    public static String getSystemIpAddress(InterfaceHint.Use useHint) {
        String ipAddr = null;
        if(networkInfoExtension != null)
            ipAddr = networkInfoExtension.getSystemIpAddress(useHint);
        else
            ipAddr = getSystemIpAddressDefault(useHint, getServerAddress());

        return ipAddr;
    }

    /**
     * Delegates to getSystemIpAddress(useHint), so a registered extension still answers this call.
     */
    public static String getSystemIpAddressDefault(InterfaceHint.Use useHint) {
        return getSystemIpAddress(useHint);
    }

    public static String getSystemIpAddress(InterfaceHint.Use useHints, SocketAddress remote) {
        String ipAddr = null;
        if(networkInfoExtension != null)
            ipAddr = networkInfoExtension.getSystemIpAddress(useHints ,remote);
        else
            ipAddr = getSystemIpAddressDefault(useHints, remote);

        return ipAddr;
    }

    /**
     * Returns null only when remote is null, which includes the case where getServerAddress found
     * no proxy or domain. Otherwise it returns an address string, or "" when no candidate matched.
     */
    public static String getSystemIpAddressDefault(InterfaceHint.Use useHints, SocketAddress remote) {
        String preferredAddress = "";

        if (remote == null) {
            Log.e("InstaVoIP", "Remote Address is null!");
            preferredAddress = null;
            return preferredAddress;
        }

        // Use.NO skips this step. The first hint whose interfaces give a usable address ends the
        // search.
        if(!interfaceHints.isEmpty() && useHints != InterfaceHint.Use.NO) {
            for (InterfaceHint hint : interfaceHints) {
                preferredAddress = getAddressForHint(hint, remote);
                if (preferredAddress.length() > 0)
                    return preferredAddress;
            }
        }

        Log.d("Network.java", "hello1 ");

        // With hints set and Use.ONLY, execution skips to the return and hands back "" when no
        // hint matched.
        if(interfaceHints.isEmpty() || useHints != InterfaceHint.Use.ONLY) {

            // find out platform and pick appropriate handler
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                android.net.NetworkInfo  ni = cm.getActiveNetworkInfo();

                if (ni != null && ni.isAvailable() && ni.isConnected() == true)
                {
                    String connectionType = ni.getTypeName();

                    // On Ethernet, any interface whose name begins with "eth" is tried. On Wi-Fi,
                    // the address comes from WifiManager instead of the interface list.
                    if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        String state = ni.getDetailedState().name();

                        InterfaceHint hint = new InterfaceHint("eth", InterfaceHint.Type.BEGINS_WITH);
                        preferredAddress = getAddressForHint(hint, remote);

                    } else if (connectionType.equalsIgnoreCase("WIFI")) {
                        WifiManager wm = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wm.getConnectionInfo();
                        if (wifiInfo != null) {
                            preferredAddress =  ipAddrToString(wifiInfo.getIpAddress());
                            // ipAddrToString can return null; resetting to "" keeps the length()
                            // check below from throwing and lets the interface scan run.
                            if (preferredAddress == null) {
                                preferredAddress = "";
                            }
                        }
                    }
                }
            }
            // Last resort: the first up interface with a non-loopback, non-link-local IPv4
            // address, in whatever order the system lists interfaces.
            if(preferredAddress.length() == 0) {
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();

                        preferredAddress = getValidInterfaceAddress(intf, remote);
                        if (!preferredAddress.isEmpty()) {
                            break;
                        }
                    }
                } catch (SocketException e) {
                    Log.e("IVE-Network", "Error obtaining network address from interface");
                    e.printStackTrace();
                }
            }
        }
        Log.d("IVE-Network", "returning preferred address:  " + preferredAddress);
        return preferredAddress;
    }

    /**
     * Prefers the proxy address with its configured port, where a missing or 0 port becomes 5060.
     * When no proxy is set, it uses the account domain on port 5060. Building the
     * InetSocketAddress from a host name may trigger a DNS lookup.
     */
    private static SocketAddress getServerAddress() {
        String tmpServerAddr = InstaVoIP.instance().infoSubsystem().getChildString(INFO_ACCOUNT_PROXY_STRING);
        // if it's null or empty, check for domain; otherwise, use proxy
        int port = DEFAULT_SERVER_PORT;
        if(tmpServerAddr == null || tmpServerAddr.isEmpty()) {
            tmpServerAddr = InstaVoIP.instance().infoSubsystem().getChildString(INFO_ACCOUNT_DOMAIN_STRING);
        } else {
            port = InstaVoIP.instance().infoSubsystem().getChildNumber(INFO_ACCOUNT_PROXY_PORT_STRING, DEFAULT_SERVER_PORT);
            if(port == 0) port = DEFAULT_SERVER_PORT;
        }
        if(tmpServerAddr == null) {
            Log.e("IVE-Network", "No address (proxy or domain) configured for main account.");
            return null;
        }
        return new InetSocketAddress(tmpServerAddr, port);
    }

    /**
     * Returns the first usable address among the interfaces that match the hint, or "" if none
     * matches.
     */
    private static String getAddressForHint(InterfaceHint hint, SocketAddress remote) {
        ArrayList<NetworkInterface> interfaces = findInterfaces(hint);
        String address = "";
        for (NetworkInterface intf : interfaces) {
            if(interfaces.isEmpty()) {
                continue;
            }
            for(NetworkInterface networkInterface : interfaces) {
                address = getValidInterfaceAddress(networkInterface, remote);
                if(!address.isEmpty()) {
                    return address;
                }
            }
        }

        return address;
    }

    /**
     * For EXACT, NetworkInterface.getByName returns null when no interface has that name, so the
     * list can hold a null entry; getValidInterfaceAddress handles it. NONE matches nothing, and
     * REGEX needs the whole interface name to match. An invalid pattern throws
     * PatternSyntaxException, which is not caught here.
     */
    private static ArrayList<NetworkInterface> findInterfaces(InterfaceHint hint) {
        ArrayList<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
        try {

            if(hint.getType() == InterfaceHint.Type.EXACT) {
                interfaces.add(NetworkInterface.getByName(hint.getName()));
            } else {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    switch(hint.getType()){
                        case NONE:
                            break;
                        case BEGINS_WITH:
                            if(intf.getName().startsWith(hint.getName())) {
                                interfaces.add(intf);
                            }
                            break;
                        case ENDS_WITH:
                            if(intf.getName().endsWith(hint.getName())) {
                                interfaces.add(intf);
                            }
                            break;
                        case CONTAINS:
                            if(intf.getName().contains(hint.getName())) {
                                interfaces.add(intf);
                            }
                            break;
                        case REGEX:
                            if(intf.getName().matches(hint.getName())) {
                                interfaces.add(intf);
                            }
                            break;
                        default:
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("IVE-Network", "Error obtaining Network Interfaces.");
            e.printStackTrace();
        }
        return interfaces;
    }

    /**
     * Needs an interface that isUp() reports as up; isUp is only queried at API level 9 or above,
     * so older devices always get "". Returns the first address that is IPv4, not loopback and not
     * link-local, or "".
     */
    @SuppressLint("NewApi")
	private static String getValidInterfaceAddress(NetworkInterface intf, SocketAddress remote) {
        Boolean intIsUp = false;
		try {
			if (Build.VERSION.SDK_INT >= 9 && intf != null) { 
				intIsUp = intf.isUp();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	    
	    if(intIsUp){
	        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	            InetAddress inetAddress = enumIpAddr.nextElement();
	            if(!inetAddress.isLoopbackAddress() && !(inetAddress instanceof Inet6Address)
	                    && !inetAddress.isLinkLocalAddress()) {
                    return inetAddress.getHostAddress().toString();
	            }
	        }
	    }		
	    
	    return "";
	}
	
	/**
	 * Binds a UDP socket to local and connects it to remote; a UDP connect sends no packets.
	 * Returns true only if the local address the OS picks for that route is the same as the one
	 * requested. Any IOException gives false.
	 */
	private static boolean canConnect(SocketAddress local, SocketAddress remote) {
		boolean ret = false;
		try {
            DatagramSocket sock = new DatagramSocket(local);
            sock.connect(remote);

            if (sock.isConnected())
            {
                InetAddress localConnect = sock.getLocalAddress();
                sock.close();
                String connectAddress = localConnect.getHostAddress();
                String localAddress = ((InetSocketAddress)local).getAddress().getHostAddress();
                if(localAddress.compareTo(connectAddress) == 0)
                    ret = true;
            }
            else
            {
                sock.close();
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

    /**
     * When hints apply, the probe goes out through the first interface of the first hint that
     * matches any interface, and its result is returned at once. Otherwise Use.ONLY with hints
     * gives false, and anything else probes through the default route. getByName may throw
     * UnknownHostException before any check runs.
     */
    public static boolean isAddressReachable(String address, int ttl, int timeout, InterfaceHint.Use useHints) throws IOException, UnknownHostException {
        InetAddress inet = InetAddress.getByName(address);
        boolean reachable = false;
        if(useHints != InterfaceHint.Use.NO) {
            if(!interfaceHints.isEmpty()) {
                for(InterfaceHint hint : interfaceHints) {
                    ArrayList<NetworkInterface> interfaces = findInterfaces(hint);
                    if (!interfaces.isEmpty()) {
                        for (NetworkInterface iface : interfaces) {
                            return inet.isReachable(iface, ttl, timeout);
                        }
                    }
                }
            }
        }

        if(!interfaceHints.isEmpty() && useHints == InterfaceHint.Use.ONLY) {
            reachable = false;
        } else {
            reachable = inet.isReachable(timeout);
        }

        return reachable;
    }

    /**
     * A plain string hint is EXACT, and an equal hint already in the list is not added again.
     */
    public static void addInterfaceHint(String hint) {
        InterfaceHint newHint = new InterfaceHint(hint);
        if(!interfaceHints.contains(newHint)) {
            interfaceHints.add(newHint);
        }
    }

    public static void addInterfaceHint(String hint, InterfaceHint.Type type) {
        InterfaceHint newHint = new InterfaceHint(hint, type);
        if(!interfaceHints.contains(newHint)) {
            interfaceHints.add(newHint);
        }
    }

    /**
     * Removes by position and throws IndexOutOfBoundsException for an index outside the list.
     */
    public static void removeInterfaceHint(int index) {
        interfaceHints.remove(index);
    }

    public static void removeInterfaceHint(InterfaceHint hint) {
        interfaceHints.remove(hint);
    }

    /***
     * Deprecated: This causes only one interface to be attempted when multiple may be configured. use addInterfaceHint instead.
     * @param hint
     */
    @Deprecated
    public static void setInterfaceHint(String hint) {
		// Clearing first means this hint ends up as the only one.
		interfaceHints.clear();
        interfaceHints.add(new InterfaceHint(hint, InterfaceHint.Type.EXACT));
    }

    /***
     * Deprecated: This only returns the first interface hint, if there are more.
     * @return
     */
    @Deprecated
	public static String getInterfaceHint() {
		// Throws IndexOutOfBoundsException when no hint has been added.
		return interfaceHints.get(0).getName()	;
	}
	
	/***
	 * This method is a combination of ResolverConfig.refresh() and Lookup.refreshDefault()
	 */
	public static void refreshDNSDefaultResolver() {
		ResolverConfig.refresh();
		Lookup.refreshDefault();
	}
	
	/***
	 * Creates an SRV Lookup for the hostname and retrieves the host, port, priority, and weight of the record(s).  Transposes
	 * into a string separated by ; as follows "host;port;priority;weight;"
	 * @param servDescr - e.g. "_sip._udp.example.com"
	 * @return A string concatenation of each name in the SRV Record which consists of the target value, port number, priority, 
	 *	and weight used in the SRV Record; removes the period at the end of the target value.  An example would be "sipsrv1.example;5060;10;3;sipsrv2.example;80;10;2;"
	 */
	public static String getSrvInfo(String servDescr){
		String srvInfo = "";

		Log.d("IVA-Network", "getSrvInfo running srv lookup with host: " + servDescr);
		try {
   		 	// Uses the shared default resolver and the IN-class cache, so
   		 	// refreshDNSDefaultResolver changes what later lookups see.
   		 	Lookup srvLookup = new Lookup(servDescr, Type.SRV);
   		 	srvLookup.setResolver(Lookup.getDefaultResolver());
   		 	srvLookup.setCache(Lookup.getDefaultCache(DClass.IN));
        	Record[] records = srvLookup.run();
        	int lookUpResult = srvLookup.getResult();
        	if(lookUpResult == Lookup.SUCCESSFUL){
        		// Records appear in the order the lookup returns them; entries that are not SRV
        		// records are skipped.
        		for (int i=0; i<records.length; i++) {
        			if(records[i] instanceof SRVRecord){
        				SRVRecord srvRecord = ((SRVRecord)records[i]);
        				
        				String recordTarget = srvRecord.getTarget().toString();    				
        				int recordPort = srvRecord.getPort();
        				int recordPriority = srvRecord.getPriority();
        				int recordWeight = srvRecord.getWeight();
        				        				
        				// substring drops the final character of the target, which is the trailing
        				// dot of the fully qualified name.
        				srvInfo += recordTarget.substring(0, recordTarget.length()-1) + ";" + recordPort + ";" +
        						recordPriority + ";" + recordWeight + ";";
        			}
        		}
        	}
        	
        } catch (Exception e) {
        }
        Log.d("IVA-Network", "getSrvInfo returning: " + srvInfo);
        return srvInfo;
	}
}
