package com.evvovio.piper.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * WifiManager utilities for setup
 *
 */

public class WifiHelper {

	private static final Logger logger = LoggerFactory.getLogger(WifiHelper.class);
	
	private WifiManager wifiManager;
	private Handler mainHandler = new Handler();

	/**
	 * Returns the WifiHelper version for the API level.
	 * From API 23 on, the returned helper also configures a static ip address.
	 */
	
	public static WifiHelper create(WifiManager wifiManager) {
		// Below API 23 the helper leaves IP assignment alone. From API 23 on, the static-IP
		// subclass is returned.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return new WifiHelper(wifiManager);
		} 
		return new StaticIpWifiHelper(wifiManager);
	}

	protected WifiHelper(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}
	
	/**
	 * The SSID is returned with its surrounding quotes removed.
	 */
	public String getCurrentSsid() {
		String result = null;
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null) {
			result = stripQuotes(info.getSSID());
		}
		return result;
	}
	
	public boolean isConnected() {
		return wifiManager.getConnectionInfo() != null;		
	}
	
	public String getCurrentBssid() {
		String result = null ;
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null) {
			result = info.getBSSID();
		}
		return result;
	}
	
	// true when the saved configuration for the ssid has status DISABLED
	public boolean isNetworkDisabled(String ssid) {
		boolean isDisabled = false;
		WifiConfiguration configuration = findConfiguration(ssid);
		if (configuration != null) {
			isDisabled = configuration.status == WifiConfiguration.Status.DISABLED;
		}
		return isDisabled;
	}
	
	public boolean connectToNetwork(String ssid) {
		
		if (!isWifiEnabled()) {
			setWifiEnabled(true);
		}
		
		WifiConfiguration configuration = findConfiguration(ssid);
		
		if (configuration == null) {
			configuration = new WifiConfiguration();
			// WifiManager expects the SSID of a new configuration wrapped in double quotes.
			configuration.SSID = "\"" + ssid + "\"";
		}
		
		configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); // open wifi
		
		// configureNetwork runs before add or update, so subclass changes are saved with the
		// network.
		configureNetwork(configuration);
		// A networkId of -1 marks a configuration that is not saved yet. It is added instead of
		// updated.
		int networkId = configuration.networkId == -1 ? wifiManager.addNetwork(configuration) : wifiManager.updateNetwork(configuration);

		boolean isSuccess = true;
		if (networkId == -1) {
			isSuccess = false;
		} else {
			// Other saved networks are disabled so the phone does not roam away from this one.
			enableOnlyNetwork(networkId);
		}
		
		return isSuccess;
	}

	/**
	 * Method to override in the case of configuring the network,
	 * for example - setting a static IP address. Default implementation
	 * does not configure anything in this call
	 * 
	 * @param configuration The WifiConfiguration object to configure with a static IP address
	 */
	protected void configureNetwork(WifiConfiguration configuration) {

	}

	public boolean removeNetwork(WifiConfiguration configuration) {
		
		boolean isSuccess = false;
		
		// An unsaved configuration cannot be removed, and returns false.
		if (configuration.networkId != -1) {
			isSuccess = wifiManager.removeNetwork(configuration.networkId);
		}
		
		return isSuccess;
	}
	
	public boolean forgetNetwork(String ssid) {
		WifiConfiguration configuration = findConfiguration(ssid);
		return configuration != null ? removeNetwork(configuration ) : false;
	}
	
	/**
	 * enable or disable wifi
	 * @param isEnabled
	 * @return true if the operation succeeded
	 */
	public boolean setWifiEnabled(boolean isEnabled) {
		return wifiManager.setWifiEnabled(isEnabled);
	}

	public int getNetworkId(String ssid) {
		
		int networkId = -1;
		WifiConfiguration configuration = findConfiguration(ssid);
		if (configuration != null) {
			networkId = configuration.networkId;
		}
		
		return networkId;
	}
	
	/**
	 * Saves the connection info to be restored later
	 * 
	 * @return WifiState object containing the original wifi state
	 */
	public WifiState saveState() {
		return new WifiState(isWifiEnabled(), getCurrentSsid());
	}

	/**
	 * Restores the original network state to the phone
	 * @param wifiState Original network state, captured from saveState
	 */
	public void restoreState(WifiState wifiState) {

		// The setup network is forgotten first, so it cannot be picked while the original network
		// is restored.
		if(wifiState.getSsidToRemove() != null){
			forgetNetwork(wifiState.getSsidToRemove());
		}
		
		if (!wifiState.isWifiEnabled()) {
			logger.info("turning off wifi");
			wifiManager.disconnect();
			wifiManager.setWifiEnabled(false);
		} else {
			WifiInfo info = wifiManager.getConnectionInfo();		
			// When wifi was on, the network that was active when saveState ran is looked up by
			// SSID and reconnected if it differs from the current one.
			int networkId = getNetworkId(wifiState.getActiveSsid());
			if (networkId != -1) {
				if (networkId != info.getNetworkId()) {			
					wifiManager.disconnect();
					wifiManager.enableNetwork(networkId, true);
					logger.info("re-connecting original network: {}", wifiState.getActiveSsid());
					enableOnlyNetwork(networkId);
				} else {					
					logger.info("already on original network: {}", wifiState.getActiveSsid());
					
					// re-enable the original network if its configuration is disabled
					
					if (isNetworkDisabled(stripQuotes(info.getSSID()))) { 
						logger.info("network is disabled. attempting to re-enable.");
						wifiManager.enableNetwork(info.getNetworkId(), false);
						wifiManager.reconnect();
					}
				}
			} else {
				logger.error("couldn't find original network: {}", wifiState.getActiveSsid());
			}			
		}
	}

	/**
	 * Enables the specified network and disables all others
	 * @param networkId
	 */
	private void enableOnlyNetwork(int networkId) {
		WifiInfo info = wifiManager.getConnectionInfo();
		// Nothing changes when the target network is already active.
		if (info.getNetworkId() != networkId) {				
			List<WifiConfiguration> knownNetworks = wifiManager.getConfiguredNetworks();
			WifiConfiguration selectedConfiguration = null;
			int max = 0;
			if (knownNetworks != null) {
				for (WifiConfiguration configuration : knownNetworks) {
					if (configuration.priority > max) {
						max = configuration.priority;
					}
					if (networkId == configuration.networkId) {
						selectedConfiguration = configuration; 
					}
					// Every saved network is disabled, including the target, which is re-enabled
					// below.
					wifiManager.disableNetwork(configuration.networkId);
					logger.debug("Setup: Disabling ssid {}", configuration.SSID);
				}
				if (selectedConfiguration != null) {
					// The target gets a priority one above the highest seen, so it ranks first
					// among the saved networks.
					selectedConfiguration.priority = max + 1;
					selectedConfiguration.status = WifiConfiguration.Status.ENABLED;
					logger.debug("Setup: Enabling ssid {}", selectedConfiguration.SSID);
					wifiManager.enableNetwork(selectedConfiguration.networkId, true);					
				}
			}					
		}
	}

	/**
	 * Returns the first saved configuration whose unquoted SSID equals the given SSID, or null.
	 */
	private WifiConfiguration findConfiguration(String ssid) {
		WifiConfiguration result = null;
		
		if (this.wifiManager != null) {
			List<WifiConfiguration> knownNetworks = wifiManager.getConfiguredNetworks();
			if (knownNetworks != null && ssid != null) {
				for (WifiConfiguration check : knownNetworks) {
					String knownSsid = stripQuotes(check.SSID);
					if (ssid.equals(knownSsid)) {
						result = check;
						break;
					}					
				}
			}
		}
		return result;
	}

	/**
	 * Passthrough to WifiManager isWifiEnabled
	 * @return true if wifi is enabled on the device
	 */
	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}
	
	public static String stripQuotes(String input) {
		String result = input;
        
        if (input == null) {
            result = null;
        } else if (input.startsWith("\"") && input.endsWith("\"") && input.length() > 1) {
            result = input.substring(1, input.length() - 1);
        } 
        return result;
	}

	protected static class StaticIpWifiHelper extends WifiHelper {

		protected StaticIpWifiHelper(WifiManager wifiManager) {
			super(wifiManager);
		}

		/**
		 * Configures the network with a static IP address.
		 *
		 * @param configuration The WifiConfiguration object to configure with a static IP address
		 */
		@Override
		protected void configureNetwork(WifiConfiguration configuration) {
			super.configureNetwork(configuration);
			configureStaticIp(configuration);
		}

		private void configureStaticIp(WifiConfiguration configuration) {

			try
			{
				{
					// set the ip assignment to be static.
					// code which does the equivalent of the following in reflection:
					//		configuration.ipAssignment = Enum.IpAssignment.STATIC;
					Class<?> wifiConfigurationClass1 = configuration.getClass();
					Method method_getIpAssignment = wifiConfigurationClass1.getMethod("getIpAssignment");
					Class<?> ipAssignmentEnum = method_getIpAssignment.getReturnType();
					Method method_setIpAssignment = wifiConfigurationClass1.getMethod("setIpAssignment", ipAssignmentEnum);
					// The enum type is taken from the getter's return type, because the setter
					// lookup needs the exact parameter class.
					method_setIpAssignment.invoke(configuration, Enum.valueOf((Class<Enum>)ipAssignmentEnum, "STATIC"));
				}

				Class<?> staticIpClass = Class.forName("android.net.StaticIpConfiguration");
				Object  staticIpObject = staticIpClass.newInstance();

				Class<?> wifiConfigurationClass = configuration.getClass();
				Method method_setStaticIpConfiguration = wifiConfigurationClass.getMethod("setStaticIpConfiguration", staticIpClass);
				// The object is attached before its fields are filled in, so the fields are set on
				// the attached instance.
				method_setStaticIpConfiguration.invoke(configuration, staticIpObject);

				{
					Field field_ipAddress = staticIpClass.getField("ipAddress"); // android.net.LinkAddress
					Class<?> linkAddressClass = Class.forName("android.net.LinkAddress");
					Constructor<?> linkAddressClassConstructor = linkAddressClass.getConstructor(InetAddress.class, int.class);
					field_ipAddress.set(staticIpObject, linkAddressClassConstructor.newInstance(InetAddress.getByName("10.10.10.90"), 24));
				}

				{
					Field field_gateway = staticIpClass.getField("gateway"); // java.net.InetAddress
					field_gateway.set(staticIpObject, InetAddress.getByName("10.10.10.10"));
				}

				{
					Field field_dnsServers = staticIpClass.getField("dnsServers"); // ArrayList<InetAddress>
					ArrayList<InetAddress> dnsServerList = (ArrayList<InetAddress>)field_dnsServers.get(staticIpObject);
					// The list is cleared so that only the two servers below remain.
					dnsServerList.clear();

					dnsServerList.add(InetAddress.getByName("8.8.8.8"));
					dnsServerList.add(InetAddress.getByName("8.8.4.4"));
				}
			}
			catch (Exception e)
			{
				logger.error("configureStaticIpSettings failed", e);
			}
		}
	}

}
