/*
 * Finds an eID engine service on the device, binds to it, checks what it can do, and builds the
 * command packets and server requests that use it. Callers first set the service id and create
 * flag with prepare(), then call connect(). connect() tries the built-in wallet service on some
 * manufacturers, then falls back to checkService(). checkService() walks the prioritised package
 * list, binding each candidate with one of the three bind methods and testing it with
 * probeEngine(). The chosen adapter is kept in session, the hit details are written to
 * LocalDataStore, and the fetch and getter methods read that shared state afterwards, with
 * disconnect() releasing the binding.
 */
package cn.telvotec.mobile.opensdk.service2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.config.AssetConfig;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.core.http.HttpManager;
import cn.telvotec.mobile.opensdk.core.simeid.SIMeIDResultCode;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidRouter;
import cn.telvotec.mobile.opensdk.defines.CardDetails;
import cn.telvotec.mobile.opensdk.command.SignCommand;
import cn.telvotec.mobile.opensdk.engine.lookup.EngineInfo;
import cn.telvotec.mobile.opensdk.protocol.AbilitiesHolder;
import cn.telvotec.mobile.opensdk.protocol.EidService;
import cn.telvotec.mobile.opensdk.engine2.EidServiceAdapter;
import cn.telvotec.mobile.opensdk.internal.protocol.engine.EngineServiceAdapter;
import cn.telvotec.mobile.opensdk.engine2.HuaweiEidService;
import cn.telvotec.mobile.opensdk.engine2.PayEidService;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pay.IeIDSignEngine;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLinker {
	
    private final static String TAG = "cn.telvotec.mobile.opensdk.b.e.f";
    /**
     * Double-checked singleton; volatile makes a fully built instance visible to threads that skip
     * the synchronized block.
     */
    private static volatile ServiceLinker instance = null;
    
    /**
     * Always the application context, so the singleton does not hold on to an Activity.
     */
    private Context 				appContext = null;
	/**
	 * Each of the three binder fields is filled only by its own ServiceConnection, so which one is
	 * non-null shows which bind succeeded.
	 */
	private IeIDSignEngine 			payEngine = null;
	private cn.telvotec.service.IeIDSignEngine 	signEngine = null;
	private IeIDEngine 	engine = null;
	/**
	 * Adapter over whichever engine was found; fetchEidPacket uses it without a null check, so it
	 * must be set by a successful connect first.
	 */
	private EidService 				session = null;
	/**
	 * Set by prepare() and read by connect(); still empty if prepare() was never called.
	 */
	private String 					serviceId = "";
	private boolean 				createNow = false;
    /**
     * Handshake between a bind method, which waits on it, and the connection callbacks, which
     * report the open result through it.
     */
    private EngineCondition 		waiter = null;

    /**
     * Set by the connection callbacks and cleared by disconnect(); disconnect() unbinds nothing
     * while it is false.
     */
    private boolean 	connected = false;
    private boolean 	eidState = false;
    private String 		resultMessage;
    private String 		channel = "";
    /**
     * Holds the engine's ability index after a successful check, or the failing return code after
     * a failed check on the wallet path in connect().
     */
    private long 		abilityTag = 0L;
    
    private ServiceConnection payConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
        	Logger2.log("payServiceConnection - onServiceConnected");
        	// ServiceConnection callbacks arrive on the main thread, while bindPayService waits on
        	// the same waiter for this step to finish.
        	payEngine = IeIDSignEngine.Stub.asInterface(iBinder);
        	// The open result becomes connected, so a binder that connects but fails to open is
        	// not unbound later by disconnect().
        	connected = waiter.openEngine();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
        	Logger2.log("payServiceConnection - onServiceDisconnected");
        	// Only the flag is cleared here; payEngine keeps its stale binder until disconnect()
        	// or a later bind replaces it.
        	connected = false;
        	waiter.releaseEngine();
         }
    };    
    
    private ServiceConnection signConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
        	Logger2.log("serviceConnection - onServiceConnected");
            signEngine = cn.telvotec.service.IeIDSignEngine.Stub.asInterface(iBinder);        	
        	// Same handshake as the pay connection, but fills signEngine for bindIdService.
        	connected = waiter.openEngine();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
        	Logger2.log("serviceConnection - onServiceDisconnected");
        	connected = false;
        	waiter.releaseEngine();
         }
    };    
    
    private ServiceConnection engineConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
        	Logger2.log("engineConnection - onServiceConnected");
            engine = IeIDEngine.Stub.asInterface(iBinder);        	
        	// Fills engine for bindEngineService; probeEngine checks this field last.
        	connected = waiter.openEngine();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
        	Logger2.log("engineConnection - onServiceDisconnected");
        	connected = false;
        	waiter.releaseEngine();
         }
    };
    
    private ServiceLinker(Context context)
    {
    	// Only the first caller's context is used, since later getInstance calls return the
    	// existing instance.
    	appContext = context.getApplicationContext();
        waiter = new EngineCondition();
    }
    
    /**
     * The context argument is ignored once the instance exists.
     */
    public static ServiceLinker getInstance(Context context)
    {
    	if (instance == null)
    	{
    		synchronized(ServiceLinker.class)
    		{
    			if (instance == null)
    			{
    				instance = new ServiceLinker(context);	
    			}	
    		}
    	}
    	
    	return instance;
    }
    
    // Wraps the connected engine binder and records the hit when its abilities suit the purpose
    private boolean probeEngine(final String pSID, final String pUsedFor, final boolean pCreateNow, final String appName, final String packageName, final String className, final String priority, final String sspName)
    {
		// Pay is checked first, then sign, then the plain engine; when none is set, session keeps
		// its previous value, which may be a wallet session from connect().
		if(payEngine != null)
		{
			session = new PayEidService(payEngine, pSID);
		}
		else if(signEngine != null)
		{
			session = new EidServiceAdapter(signEngine, pSID);
		}
		else if(engine != null)
		{
			session = new EngineServiceAdapter(engine, pSID);
		}
		
		if(session == null)
		{
			return false;
		}
		
    	LocalDataStore dataStore = LocalDataStore.getInstance(appContext);
    	
    	long nRetCode = 0;
    	// Cleared before the check so a failed probe does not leave the previous hit's channel
    	// behind.
    	channel = "";
    	
    	AbilitiesHolder abilitiesHolder = new AbilitiesHolder();
    	nRetCode = session.checkAvailable(abilitiesHolder);
        if(nRetCode == TeIDServiceResult.TEID_SUCCESS.getIndex())
        {   
        	abilityTag = abilitiesHolder.abilities.getIndex();
    		
			// For "auth", an engine with an eID is a hit, and an engine without one is also a hit
			// when pCreateNow asks for one to be created.
			if(pUsedFor.equals("auth"))
			{
				if(SdkUtils.isEidAvailableTag(abilityTag) == true)
				{
					channel = sspName;
					eidState = true;
					dataStore.putString("SP_HIT_APP_NAME", appName);
					dataStore.putString("SP_HIT_PKG_NAME", packageName);
					dataStore.putString("SP_HIT_SERVICE_NAME", className);
					// Integer.parseInt throws NumberFormatException if the list entry's priority
					// is not a whole number.
					dataStore.putInt("SP_HIT_PRIORITY", Integer.parseInt(priority));
					dataStore.putString("SP_HIT_CHANNEL", sspName);
					dataStore.putBoolean("SP_HIT_EID_STATE", eidState);
					dataStore.putLong("SP_HIT_EID_ABILITIES_TAG", abilityTag);
					
					return true;
				}
				else if(SdkUtils.isNotAvailableTag(abilityTag) == true)
				{
					if(pCreateNow == true)
					{
						channel = sspName;
						eidState = false;
						dataStore.putString("SP_HIT_APP_NAME", appName);
						dataStore.putString("SP_HIT_PKG_NAME", packageName);
						dataStore.putString("SP_HIT_SERVICE_NAME", className);
						dataStore.putInt("SP_HIT_PRIORITY", Integer.parseInt(priority));
						dataStore.putString("SP_HIT_CHANNEL", sspName);
						dataStore.putBoolean("SP_HIT_EID_STATE", eidState);
						dataStore.putLong("SP_HIT_EID_ABILITIES_TAG", abilityTag);
						
						return true;
					}		                	
				}												
			}
			else if(pUsedFor.equals("app_req_code"))
			{
				// For "app_req_code", a usable engine counts as found, but nothing is stored and
				// channel and eidState are left unchanged.
				if(SdkUtils.isAvailableTag(abilityTag) == true)
				{
					return true;
				}
			}
        }
    	
    	return false;
    }
    
    private boolean bindEngineService(String pkgName, String className)
    {
    	Logger2.log("bindeIDEngineService - pkgName = " + pkgName);
    	Logger2.log("bindeIDEngineService - className = " + className);
    	
    	// The waiter is reset before binding so a result left from an earlier attempt is not taken
    	// as this bind's answer.
    	waiter.reset();
    	
        Context context = appContext.getApplicationContext();
        
        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        
        // BIND_AUTO_CREATE starts the service if it is not running; false means the system could
        // not find or bind the target.
        boolean canBind = context.bindService(intent, engineConnection, Context.BIND_AUTO_CREATE);
        if(canBind == true)
        {
        	Logger2.log("bindeIDEngineService - block...");
        	
        	// A false result is treated as a timeout.
        	boolean isOpened = waiter.blockUntilOpened();
        	
        	if (!isOpened) 
        	{
        		Logger2.log("bindeIDEngineService - timeout");
        		
        		waiter.releaseEngine();
        		// On timeout the pending binding is dropped so a late onServiceConnected cannot
        		// leave this connection attached.
        		context.unbindService(engineConnection);
        	
        		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
        		Logger2.log(msg);
        		   	        		
        		setResultMessage(msg);
            	return false;
        	}
        	else 
        	{        		
        		// After a successful wait the waiter is released, but the binding stays in place
        		// until disconnect().
        		waiter.releaseEngine();
        		
        		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）成功";
        		Logger2.log("bindeIDEngineService - " + msg);   	        		
        		
        		setResultMessage("");
        		return true;
        	}
        }
        else
        {
        	waiter.releaseEngine();
        	
    		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
    		Logger2.log(msg);
    		
    		setResultMessage(msg);
        	return false;
        }
    }
	
    /**
     * Same steps as bindEngineService but through signConnection, so a success fills signEngine.
     */
    private boolean bindIdService(String pkgName, String className)
    {
    	Logger2.log("bindeIDService - pkgName = " + pkgName);
    	Logger2.log("bindeIDService - className = " + className);
    	
    	waiter.reset();
    	
        Context context = appContext.getApplicationContext();
        
        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        
        boolean canBind = context.bindService(intent, signConnection, Context.BIND_AUTO_CREATE);
        if(canBind == true)
        {
        	Logger2.log("bindeIDService - block...");
        	
        	boolean isOpened = waiter.blockUntilOpened();
        	if (!isOpened) 
        	{
        		Logger2.log("bindeIDService - TIMEOUT");
        		
        		waiter.releaseEngine();
        		context.unbindService(signConnection);
        		
        		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
        		Logger2.log(msg);
        		       		
        		setResultMessage(msg);
            	return false;
        	}
        	else 
        	{        		
        		waiter.releaseEngine();
        		
        		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）成功";
        		Logger2.log("bindeIDService - " + msg);   	        		
        		
        		setResultMessage("");
        		return true;
        	}
        }
        else
        {
        	waiter.releaseEngine();
        	
    		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
    		Logger2.log(msg);
    		
    		setResultMessage(msg);
        	return false;
        }
    }
    
    /**
     * Same steps again through payConnection, so a success fills payEngine; checkService tries
     * this only for wallet entries.
     */
    private boolean bindPayService(String pkgName, String className)
    {
    	Logger2.log("bindPayService - pkgName = " + pkgName);
    	Logger2.log("bindPayService - className = " + className);
    	
    	waiter.reset();
    	
        Context context = appContext.getApplicationContext();
        
        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        
        boolean canBind = context.bindService(intent, payConnection, Context.BIND_AUTO_CREATE);
        if(canBind == true)
        {
        	Logger2.log("bindPayService - block...");
        	boolean isOpened = waiter.blockUntilOpened();
        	
        	if (!isOpened) 
        	{
        		Logger2.log("bindPayService - TIMEOUT");
        		waiter.releaseEngine();
        		context.unbindService(payConnection);
        		
        		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）失败：连接服务超时";
        		Logger2.log(msg);
        		       		
        		setResultMessage(msg);
            	return false;
        	}
        	else 
        	{        		
        		waiter.releaseEngine();
        		
        		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）成功";
        		Logger2.log("bindPayService - " + msg);   	        		
        		
        		setResultMessage("");
        		return true;
        	}
        }
        else
        {
        	waiter.releaseEngine();
        	
    		String msg = "绑定eID移动服务（所在包名=" + pkgName + "）失败：bindService return FALSE";
    		Logger2.log(msg);
    		
    		setResultMessage(msg);
        	return false;
        }
    }
    
    private String formatResult(long code) 
    {
    	return formatResult(code, "");
    }
    
    private String formatResult(long code, String desc) 
    {
    	return formatResult(code, desc, "");
    }
    
    /**
     * Builds resultMessage from the code's meaning: with code RC_02, desc "x" and pos "ESE" it
     * gives meaning + "(ESE->x)"; with an empty desc, pos is ignored and the bare meaning is kept.
     */
    private String formatResult(long code, String desc, String pos) 
    {
    	String meaning = TeIDResultCode.getEnum(code).getMeaning();
    	if (TextUtils.isEmpty(desc)) {
    		resultMessage = meaning;
    	} else {
    		if (TextUtils.isEmpty(pos)) {
    			resultMessage = meaning + "(" + desc + ")";
    		} else {
    			resultMessage = meaning + "(" + pos + "->" + desc + ")";
    		}
    	}

    	return resultMessage;
    }
    
	public boolean isEidState() {
		return eidState;
	}

	public EidService getService() {
		return session;
	}
	
	public String getChannel() {
		return channel;
	}

	public long getAbilitiesTag() {
		return abilityTag;
	}

	public boolean isNetworkAvailable() {
		return SdkUtils.isNetworkAvailable(appContext);
	}
	
	public boolean isNetworkReachable() {
		// Uses the same SdkUtils.isNetworkAvailable check as isNetworkAvailable, so the two always
		// agree.
		return SdkUtils.isNetworkAvailable(appContext);
	}

	public boolean checkService(final String manufacturer, final String pSID, final String channel, final boolean createNow, final String usedFor) 
	{
		Logger2.log("checkService - manufacturer = " + manufacturer);
		Logger2.log("checkService - serviceId = " + pSID);
		Logger2.log("checkService - channelTarget = " + channel);		
		Logger2.log("checkService - createNow = " + createNow);
		Logger2.log("checkService - usedFor = " + usedFor);
		
		EidServiceManager.getInstance(appContext);
		
		boolean bFound = false;
    	SplManager splManager = SplManager.getInstance(appContext);
        // A null list means the package list could not be handled; an empty list just skips the
        // loop.
        ArrayList<EngineInfo> engineLists = splManager.handleSpl(manufacturer, channel, false);
    	
    	if(engineLists == null)
    	{
    		Logger2.log("checkService - handleSPL failed!");
    		return false;
    	}
    	else
    	{
    		// Sorted first so the loop binds higher-priority engines before others and stops at
    		// the first hit.
    		EidServiceManager.sortByPriority(engineLists);
    		for (EngineInfo engineInfo : engineLists) 
    		{
    			if (bFound) 
    			{
    				break;	
    			}
    			
    			String appName = engineInfo.getName();
    			
    			String packageName = engineInfo.getPkgName();
    			// Tested on the whole entry before splitting, so every package name in that entry
    			// gets the extra pay-engine attempt.
    			boolean isWallet = packageName.contains("com.vivo.wallet");
    			
    			String sspName = engineInfo.getChannel();
    			String priority = engineInfo.getPriority();
    			
    			// One entry may list several package names separated by '|'
    			String[] packageNames = packageName.split("\\|");
    			for (String packageName2 : packageNames) 
    			{
    				// drops the binding of the engine probed before, so the next probe wraps the one bound next
    				disconnect();
    				if (isWallet) 
    				{
    					// Wallet packages may also host the pay engine, tried last
    					String className = "cn.telvotec.service.TeIDEngine";
    					if (bindEngineService(packageName2, className)) 
    					{
    						bFound = probeEngine(pSID, usedFor, createNow, appName, packageName2, className, priority, sspName);
    						// The inner loop stops at the first successful bind even when the
    						// probe fails, so the remaining package names in this entry are not
    						// tried.
    						break;
    					}
    					disconnect();
    					className = "cn.telvotec.service.IeIDServiceEngine";
    					if(bindIdService(packageName2, className))
    					{
    						bFound = probeEngine(pSID, usedFor, createNow, appName, packageName2, className, priority, sspName);
    						break;
    					}
    					disconnect();
    					className = "cn.telvotec.service.pay.IeIDServiceEngine";
    					if(bindPayService(packageName2, className))
    					{
    						bFound = probeEngine(pSID, usedFor, createNow, appName, packageName2, className, priority, sspName);
    						break;
    					}	
    					disconnect();
    				}
    				else 
    				{
    					String className = "cn.telvotec.service.TeIDEngine";
    					if (bindEngineService(packageName2, className)) 
    					{
    						bFound = probeEngine(pSID, usedFor, createNow, appName, packageName2, className, priority, sspName);
    						break;
    					} 
    					disconnect();
    					className = "cn.telvotec.service.IeIDServiceEngine";
    					if(bindIdService(packageName2, className))
    					{
    						bFound = probeEngine(pSID, usedFor, createNow, appName, packageName2, className, priority, sspName);
    						break;
    					}							
    					disconnect();
    				}
				}
		    }
    	}
    	
		// Reports whether any session exists, not whether bFound was set, so a session created
		// earlier also yields true.
		if(session != null)
		{
			return true;
		}
				
		return false;
	}
	
	/**
	 * Must run before connect(), which reads serviceId and createNow.
	 */
	public void prepare(String pSID, boolean bCreateNow)
	{
		serviceId = pSID;
		createNow = bCreateNow;
	}
	
	public void connect(final String channel, final String usedFor)
	{
		Logger2.log("linkeIDService - serviceId = \"" + serviceId + "\"");
		Logger2.log("linkeIDService - channelTag = \"" + channel + "\"");
		Logger2.log("linkeIDService - usedFor = \"" + usedFor + "\"");
		
		String manufacturer = SdkUtils.getManufacturer();
		
		// Cleared so a session from an earlier connect cannot be taken as this call's result.
		session = null;
		abilityTag = 0L;
		
		// The built-in wallet service is tried only on the manufacturers this check selects, and
		// only when the channel is "ese" or "all".
		if(SdkUtils.isHuaweiOrHonor(manufacturer) == true)
		{
			if(channel.equals("ese") || channel.equals("all"))
			{
				session = new HuaweiEidService(appContext, serviceId);
				
				LocalDataStore dataStore = LocalDataStore.getInstance(appContext);
				
				// Serialises the availability check with disconnect() and fetchEidPacket(), which
				// lock on the same object.
				synchronized(this)
				{
					long nRetCode = 0;
					
					AbilitiesHolder abilitiesHolder = new AbilitiesHolder();
					
					nRetCode = session.checkAvailable(abilitiesHolder);
			        if(nRetCode == TeIDServiceResult.TEID_SUCCESS.getIndex())
			        {   
			        	abilityTag = abilitiesHolder.abilities.getIndex();		        	
			        	
	         			if(usedFor.equals("auth"))
	         			{
	         				if(SdkUtils.isEidAvailableTag(abilityTag) == true)
	         				{
								this.channel = "ese";
							
								eidState = true;
							
								dataStore.putString("SP_HIT_APP_NAME", "huawei");
								dataStore.putString("SP_HIT_PKG_NAME", "com.huawei.wallet");
								dataStore.putString("SP_HIT_SERVICE_NAME", "service in huawei wallet sdk");
								// Priority -1 in the stored hit marks a result from this built-in
								// path rather than from the package list.
								dataStore.putInt("SP_HIT_PRIORITY", -1);
								dataStore.putString("SP_HIT_CHANNEL", this.channel);
								dataStore.putBoolean("SP_HIT_EID_STATE", eidState);
								dataStore.putLong("SP_HIT_EID_ABILITIES_TAG", abilityTag);
							
								return;
			        		}
			        		else if(SdkUtils.isNotAvailableTag(abilityTag) == true)
			        		{
			        			if(createNow == true)
			        			{
			        				this.channel = "ese";
			        				
			        				eidState = false;
			        				
									dataStore.putString("SP_HIT_APP_NAME", "huawei");
									dataStore.putString("SP_HIT_PKG_NAME", "com.huawei.wallet");
									dataStore.putString("SP_HIT_SERVICE_NAME", "service in huawei wallet sdk");
									dataStore.putInt("SP_HIT_PRIORITY", -1);
									dataStore.putString("SP_HIT_CHANNEL", this.channel);
									dataStore.putBoolean("SP_HIT_EID_STATE", eidState);
									dataStore.putLong("SP_HIT_EID_ABILITIES_TAG", abilityTag);
								
									return;
			        			}		                	
			        		}												
			        	}
			        	else if(usedFor.equals("app_req_code"))
			        	{
			        		if(SdkUtils.isAvailableTag(abilityTag) == true)
			        		{
			        			// A usable engine for "app_req_code" ends the search without
			        			// storing a hit, as probeEngine does.
			        			return;
			        		}
			        	}
			        }
			        else
			        {
			        	// a failed check is kept, so the caller can tell a cancel from other failures
			        	abilityTag = nRetCode;
			        }	        
				}
			}
		}
		
		// Reached when the wallet path found nothing usable or was skipped; checkService may
		// replace the wallet session with a bound engine.
		if(checkService(manufacturer, serviceId, channel, createNow, usedFor))
		{
			Logger2.log("linkeIDService - 发现eID移动服务");
			if(usedFor.equals("auth"))
			{
				if(isEidState())
				{
					Logger2.log("linkeIDService - 可以用来进行eID认证。");
					// An empty message means the session can do eID authentication; otherwise the
					// caller gets the no-eID text.
					setResultMessage("");
				}
				else
				{
					Logger2.log("linkeIDService - 无法用来进行eID认证。");
					setResultMessage("无可用的eID");
				}
			}
		}
		else
		{
			Logger2.log("linkeIDService - 无可用的eID移动服务");
		}
	}
	
	public void disconnect()
	{
		synchronized (this) 
		{
			Logger2.log("unlinkeIDService BEGIN connected = " + connected);
			
			// When connected is false nothing is unbound, so a binder field set by a connection
			// that failed to open is left as it is.
			if(connected == true)
			{
				Context context = appContext.getApplicationContext();
				
				// Only the first non-null binder is unbound, checked in the opposite order to
				// probeEngine; the one-binding-at-a-time flow in checkService normally leaves just
				// one set.
				if(engine != null)
				{
					Logger2.log("unlinkeIDService unbindService - engineConnection");
					context.unbindService(engineConnection);
					
					engine = null;
				}
				else if(signEngine != null)
				{
					Logger2.log("unlinkeIDService unbindService - serviceConnection");
					context.unbindService(signConnection);
					
					signEngine = null;
				}
				else if(payEngine != null)
				{
					Logger2.log("unlinkeIDService unbindService - payServiceConnection");
					context.unbindService(payConnection);
					
					payEngine = null;
				}
				
				connected = false;		
				
				Logger2.log("unlinkeIDService unbindService END");
			}
			else {
				Logger2.log("unlinkeIDService end connected is false");
			}
		}
	}
	/** The host app's assets/config.properties may point a server URL elsewhere. */
	private String configuredUrl(String key, String fallback) {
		// The asset properties are reloaded on every call, so a changed config takes effect on the
		// next request.
		String url = AssetConfig.getInstance(appContext).load().getProperty(key);
		return TextUtils.isEmpty(url) ? fallback : url;
	}

	public TeID_RespParams buildCarrierLabel(String carrierId) 
	{
		String reqURL = configuredUrl("carrier_label_build", "http://dev.carrier.example/carrier_label/build");
		Logger2.log("reqBuildCarrierLabel - reqURL = " + reqURL);
		Logger2.log("reqBuildCarrierLabel - carrierID = " + carrierId);
		
		TeID_RespParams teID_RespParams = new TeID_RespParams();
		
		// The network check comes before building the request, so offline calls fail at once with
		// the network-unavailable message.
		if (!SdkUtils.isNetworkAvailable(appContext)) {
			String errorMsg = "网络不可用";
			teID_RespParams.build(false, errorMsg);
			
			Logger2.log("reqBuildCarrierLabel - result = " + errorMsg);
			
			return teID_RespParams;
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("carrier_id", carrierId);
		} catch (JSONException e) {
			String errorMsg = e.toString();
			teID_RespParams.build(false, errorMsg);
			
			Logger2.log("reqBuildCarrierLabel - result = " + errorMsg);
			
			return teID_RespParams;
		}
		String reqParams = jsonObject.toString();
		Logger2.log("reqBuildCarrierLabel - reqParams = " + reqParams);
		
		// Connect and read timeouts are each 1000 * 60 = 60000 ms; response.more carries the body
		// on success and the error text on failure.
		TeID_RespParams response = HttpManager.getInstance().setConnectTimeout(1000 * 60).setReadTimeout(1000 * 60).post(reqURL, reqParams);
		if (!response.isOK) {
			String errorMsg = response.more;
			teID_RespParams.build(false, errorMsg);
			Logger2.log("reqBuildCarrierLabel - result = " + errorMsg);
		} else {
			String result = response.more;
			teID_RespParams.build(true, result);
		}
		
		return teID_RespParams;
	}
	
	/**
	 * Same flow as buildCarrierLabel, but sends the label under "carrier_label" to the decrypt
	 * URL.
	 */
	public TeID_RespParams decryptCarrierLabel(String carrierLabel) 
	{
		String reqURL = configuredUrl("carrier_label_decrypt", "http://dev.carrier.example/carrier_label/decrypt");
		Logger2.log("reqDecryptCarrierLabel - reqURL = " + reqURL);
		Logger2.log("reqDecryptCarrierLabel - carrierLabel = " + carrierLabel);
		
		TeID_RespParams teID_RespParams = new TeID_RespParams();
		
		if (!SdkUtils.isNetworkAvailable(appContext)) 
		{
			String errorMsg = "网络不可用";
			teID_RespParams.build(false, errorMsg);
			
			Logger2.log("reqDecryptCarrierLabel - result = " + errorMsg);
			
			return teID_RespParams;
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("carrier_label", carrierLabel);
		} catch (JSONException e) {
			String errorMsg = e.toString();
			teID_RespParams.build(false, errorMsg);
			
			Logger2.log("reqDecryptCarrierLabel - result = " + errorMsg);
			
			return teID_RespParams;
		}
		String reqParams = jsonObject.toString();
		Logger2.log("reqDecryptCarrierLabel - reqParams = " + reqParams);
		
		TeID_RespParams response = HttpManager.getInstance().setConnectTimeout(1000 * 60).setReadTimeout(1000 * 60).post(reqURL, reqParams);
		if (!response.isOK) {
			String errorMsg = response.more;
			teID_RespParams.build(false, errorMsg);
			
			Logger2.log("reqDecryptCarrierLabel - result = " + errorMsg);
		} else {
			String result = response.more;
			teID_RespParams.build(true, result);
		}
		
		return teID_RespParams;
	}
    
	public long fetchSimEidPacket(final StringResult pOmaPacket, final String test)
	{		
		SimEidRouter mSimEidService = SimEidRouter.getInstance(appContext);
		
		long lStart = System.currentTimeMillis();
		CardDetails vSIMeIDCardInfo = new CardDetails();
		// Any result other than RC_00 is reported as RC_02, with the router's message and the test
		// tag as the position in resultMessage.
		long result = mSimEidService.readCardDetails(vSIMeIDCardInfo);
		if(SIMeIDResultCode.RC_00.getIndex() != result)
		{
			String str = mSimEidService.getMessage();
			
			Logger2.log("读取eID载体自定义标识失败："+str);
			
			formatResult(TeIDResultCode.RC_02.getIndex(), str, test);
			return TeIDResultCode.RC_02.getIndex();
        }
		
		long lEnd = System.currentTimeMillis();
		// The elapsed time covers only the card read, not the packet build.
		Logger2.log("[ELAPSE MILLIS] prepareOmaPacket[" + test + "] - getSIMeIDInfo = " + (lEnd - lStart) + " ms ");
		
		String idcarrier = null;

		idcarrier = vSIMeIDCardInfo.idcarrier;
		Logger2.log("prepareOmaPacket - idcarrier base64 = \"" + idcarrier + "\"");
			
		byte[] bResultData = ByteConverter.base64Decode(idcarrier);
			
		// The SIM packet is version, then type byte 3, then the decoded carrier id; the NFC, SMS
		// and ESE builders use types 1, 2 and 4.
		pOmaPacket.data = 
				new SignCommand()
				.appendVersion()
		    	.appendByte(3)
		    	.appendBytes(bResultData)
		    	.build();
        
        setResultMessage("");
        return TeIDResultCode.RC_00.getIndex();
	}

	public long fetchEidPacket(final StringResult pOmaPacket)
	{
		long retCode = 0;
		
		TeIDInfo teidInfo = new TeIDInfo();
		
		// Locked so the read does not overlap disconnect() or the wallet check in connect().
		synchronized (this) 
		{
			retCode = session.fetchEidInfo(teidInfo);
		}
		
		if (TeIDResultCode.RC_00.getIndex() != retCode) 
		{
        	// The engine's code is appended to its message: with message "busy" and code 7,
        	// resultMessage becomes the RC_02 meaning + "(ESE->busy(7))".
        	String desc = session.getMessage() + "(" + retCode + ")";
            formatResult(TeIDResultCode.RC_02.getIndex(), desc, "ESE");
            return TeIDResultCode.RC_02.getIndex();
        }
		
		String idcarrier = null;

		idcarrier = teidInfo.getIdcarrier();
		Logger2.log("idcarrier base64 = \"" + idcarrier + "\"");
		
		byte[] bResultData = null;
		
		// The carrier id may arrive as hex or as Base64; hex is tried first, and a failed Base64
		// decode is reported as RC_02.
		if(ByteConverter.isHexString(idcarrier) == true)
		{
			bResultData = ByteConverter.hexToBytes(idcarrier); 
		}
		else
		{
			bResultData = ByteConverter.base64Decode(idcarrier);
			if(bResultData == null)
			{
				formatResult(TeIDResultCode.RC_02.getIndex(), "对idcarrier进行base64解码失败", "ESE");
				return TeIDResultCode.RC_02.getIndex();
			}			
		}
		
		pOmaPacket.data = 
				new SignCommand()
				.appendVersion()
		    	.appendByte(4)
		    	.appendBytes(bResultData)
		    	.build();
        
        setResultMessage("");
		
        return TeIDResultCode.RC_00.getIndex();
	}
	
	public String getSmsPacket(final String phoneNo)
	{
		Logger2.log("prepareSmsPacket - mobileNo = \"" + phoneNo + "\"");
		
		// Type byte 2, with the phone number added through appendData rather than as raw bytes.
		return new SignCommand()
				.appendVersion()
		    	.appendByte(2)
		    	.appendData(phoneNo)
		    	.build();
	}

	public String getNfcPacket()
	{		
		// Type byte 1 with no payload, just the version and the type.
		return new SignCommand()
				.appendVersion()
		    	.appendByte(1)
		    	.build();
	}
	
	/**
	 * Holds the last text set by a bind, formatResult, connect or a successful fetch, which clears
	 * it to an empty string.
	 */
	public String getMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	
}
