/*
 * Connects a Unity game to a classic Bluetooth RFCOMM serial device on Android and reports every
 * event to the Unity object "BluetoothReceiver" through UnitySendMessage. A single shared instance
 * from getInstance holds the adapter, device, socket and worker threads. Connecting with an
 * address starts a ContinuousConnectThread, which launches a ConnectThread whenever neither a live
 * ConnectThread nor an IOThread exists. ConnectThread opens the socket and starts an IOThread,
 * which polls the input stream and forwards the bytes it receives to Unity as Base64. Outgoing
 * data goes through WriteToIOThread to the IOThread's output stream, and
 * androidBluetoothInitialize must run first because it sets the adapter and registers the receiver
 * that onDestroy unregisters.
 */
package com.sylano.unityandroidbluetoothlib;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SCUnityBluetooth
{
	/**
	 * Log tag, also used as the notification tag in androidNotifyUser, so each new notification
	 * with id 0 replaces the previous one.
	 */
	public static final String TAG = "SCUnityBluetooth";

	private BluetoothAdapter 			mBtAdapter;
	private 							BluetoothDevice mBtDevice;
	private 							BluetoothSocket mBTSocket;
	// Standard Serial Port Service ID
	private static final UUID 			mUUID 	 = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Separates fields in text messages to Unity, e.g. "Device Available~name~address".
	 */
	private static final String 		MessageDelimeter = "~";
	/**
	 * Started by ContinuousConnectThread; the ConnectThread sets this back to null itself just
	 * before it starts an IOThread.
	 */
	private ConnectThread 				mThreadConnect;
	private ContinuousConnectThread 	mThreadContinuousConnect;
	/**
	 * Non-null while a session's reader exists; IOThread clears it when its loop ends, and
	 * ContinuousConnectThread watches for that null to start a new ConnectThread.
	 */
	private IOThread 					mThreadIO;

	/**
	 * Name prefix, tested with startsWith, that a bonded device must have to be reported by
	 * discovery.
	 */
	private String 						deviceFilterString = "";
	
	/**
	 * When true, WriteToIOThread drops all writes and IOThread calls onClose once its socket is
	 * closed.
	 */
	private AtomicBoolean 				mDemoMode = new AtomicBoolean(false);
	public AtomicBoolean 				mRunning = new AtomicBoolean();
	/**
	 * onDestroy disables the Bluetooth adapter only when this is true.
	 */
	private boolean						mShutdownBt  = false;

	//Android notification
	private boolean                     _isPaused = false;
	/**
	 * Together with _notificationTime and _notificationInterval this throttles androidNotifyUser:
	 * after one notification, no other is posted until more than _notificationInterval
	 * milliseconds have passed.
	 */
	private boolean                     _alreadyNotified = false;
	private Date                        _notificationTime;
	private int                         _notificationInterval;
	/**
	 * Trimmed address of the connected device; mReceiver compares it with disconnect broadcasts,
	 * and it is reset to "" whenever a session ends.
	 */
	private String						_currentAddress = "";

	public static SCUnityBluetooth _instance = null;
	
	/**
	 * Creates the shared instance on first use; the static UnitySend also reaches it here to post
	 * notifications.
	 */
	public static SCUnityBluetooth getInstance()
	{
		if( _instance == null )
		{
			_instance = new SCUnityBluetooth();
		}
		return _instance;
	}
		
    /**
     * Delivers a text event to the OnBluetoothMessage method of the Unity GameObject
     * "BluetoothReceiver".
     */
    public static void UnitySend( String msg )
    {
    	UnityPlayer.UnitySendMessage("BluetoothReceiver", "OnBluetoothMessage", msg);
    }
	
	/**
	 * Only the first byteCount bytes of a are used. Data passes to Unity's OnBluetoothData as
	 * Base64; Base64.DEFAULT wraps lines and ends the text with a newline.
	 */
	public static void UnitySend( byte a[], int byteCount )
    {
		if (byteCount >= 9 && a[0] == 'T' && a[1] == 'e' && a[2] == 's')
		{
			// a message starting with "Tes" is answered with a test message carrying the current date and time
			String sDate = (String) DateFormat.format("yyyy-MM-dd", new Date());
			// "hh" is the 12-hour clock without AM/PM, so 15:04:09 is sent as 03:04:09.
			String sTime = (String) DateFormat.format("hh:mm:ss", new Date());
			UnitySend("Test Msg" + MessageDelimeter + sDate + MessageDelimeter + sTime);
		}
		else
		{
			String b = Base64.encodeToString(Arrays.copyOfRange(a, 0, byteCount), Base64.DEFAULT);
			UnityPlayer.UnitySendMessage("BluetoothReceiver", "OnBluetoothData", b);
		}
		
		// Runs for every received chunk; androidNotifyUser posts only while the app is paused and
		// outside the throttle interval.
		SCUnityBluetooth.getInstance().androidNotifyUser("LifeCycleTest needs to be launched.");	
    }
	
	/**
	 * Prepares a Looper for the calling thread if it has none, fetches the default adapter that
	 * discovery and connecting depend on, and subscribes mReceiver to ACL disconnect broadcasts
	 * only.
	 */
	public void androidBluetoothInitialize()
	{
		Log.d(TAG, "androidBluetoothInitialize");

        if( Looper.myLooper() == null )
        {
            Looper.prepare();
        }

    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();

    	// Register for broadcasts when a bluetooth device connection is dropped.
        IntentFilter  filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    	UnityPlayer.currentActivity.registerReceiver(mReceiver, filter);
		UnitySend("Initialized");
	}

    /**
     * Reads the throttle flag, first letting it expire: with an interval of 60000, a notification
     * at time t keeps this true until just after t+60 s. Math.abs makes a clock that moves
     * backwards by more than the interval expire it too.
     */
    private boolean alreadyNotified()
    {
        if(_alreadyNotified &&
                _notificationTime != null &&
                (Math.abs(new Date().getTime() - _notificationTime.getTime()) > _notificationInterval))
        {
            _alreadyNotified = false;
        }
        return _alreadyNotified;
    }

    /**
     * Setting the flag stamps the time from which the interval is measured; clearing it leaves the
     * old time in place.
     */
    private void alreadyNotified( boolean notified)
    {
        if(notified)
        {
            _notificationTime = new Date();
        }
        _alreadyNotified = notified;
    }

    /**
     * Finds the nested class of packageName.R whose name after '$' equals className and reads its
     * static int field name, e.g. ("com.x", "drawable", "icon") reads com.x.R$drawable.icon.
     * Returns 0 when no class matches or a reflection error occurs.
     */
    public int getResourseIdByName(String packageName, String className, String name)
    {
        int id = 0;
        try {
            for(int i=0; i < Class.forName(packageName+".R").getClasses().length; i++)
            {
                if( Class.forName(packageName + ".R").getClasses()[i].getName().split("\\$")[1].equals(className) )
                {
                    if( Class.forName(packageName + ".R").getClasses()[i] != null )
                    {
                        id = Class.forName(packageName + ".R").getClasses()[i].getField(name).getInt(Class.forName(packageName + ".R").getClasses()[i]);
                    }
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Posts an auto-cancelling notification with the app icon, and only while paused and not
     * throttled; each post restarts the throttle interval.
     */
    public void androidNotifyUser(String text)
    {
        if (isPaused() && !alreadyNotified())
        {
            alreadyNotified(true);
            Context context = UnityPlayer.currentActivity;
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(TAG, 0, new NotificationCompat.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon).setTicker(text).setContentText(text).setAutoCancel(true).build());
        }
    }

    /**
     * True on API level 14 (Ice Cream Sandwich) and above.
     */
    public boolean androidCanPause()
    {
        boolean canPause = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            canPause = true;
        }
        return canPause;
    }

    public void androidLog(String msg)
    {
        Log.i(TAG, msg);
    }
		
	/**
	 * Tears down the session, optionally disables the adapter and unregisters mReceiver through
	 * onDestroy, then tells Unity.
	 */
	public void androidBluetoothDeInitialize()
	{
		Log.d(TAG, "androidBluetoothDeInitialize");
		onDestroy();
		UnitySend("DeInitialized");
	}

	/**
	 * With a non-empty address this ends any running session and hands the address to the
	 * continuous connector. With a null or empty address it starts no radio scan: it only reports
	 * bonded devices whose names start with deviceFilterString, then sends "Device Discovery
	 * Complete".
	 */
	public void androidStartBluetoothDiscoverWithConnect(String address)
	{
		String message = "androidStartBluetoothDiscoverWithConnect";
        if( address != null )
        {
            message += " " + address;
        }
		Log.d(TAG, message );
		
		// A session is closed first only when an IOThread exists.
		if( mThreadIO != null )
		{
			androidBluetoothDisconnect();
		}
		
		if( address != null && address.length() > 0 )
		{
			androidBluetoothContinuousConnect( address );
		}
		else
		{
			Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
			
			if (pairedDevices.size() > 0) 
			{
			    for (BluetoothDevice device : pairedDevices) 
			    {
			    		Log.d(TAG, "Device Found" + MessageDelimeter + device.getName() + MessageDelimeter + device.getAddress() + " device filter string: " + deviceFilterString);
			    		if (device.getName().startsWith(deviceFilterString))
			    		{
			    			Log.d(TAG, "Device Available" + MessageDelimeter + device.getName() + MessageDelimeter + device.getAddress());
			    			UnitySend("Device Available" + MessageDelimeter + device.getName() + MessageDelimeter + device.getAddress());
			    		}
			    	}
			    }
			Log.d(TAG, "Device Discovery Complete");
			UnitySend("Device Discovery Complete");
		}
	}
	
	/**
	 * Always returns true; whether a connection succeeded reaches Unity later as a "Device
	 * Connected" message.
	 */
	public boolean androidBluetoothOpenSession(String deviceAddr)
	{
		androidStartBluetoothDiscoverWithConnect(deviceAddr);
		return true;
	}
	
	/**
	 * Starts the supervising thread once; later calls only change the address it passes to the
	 * next ConnectThread it creates.
	 */
	public void androidBluetoothContinuousConnect(String address)
	{
		String message = "androidBluetoothContinuousConnect";
        if( address != null )
        {
            message += " " + address;
        }
		
		Log.d(TAG, message );
		try
		{
			if( mThreadContinuousConnect == null )
			{
				mThreadContinuousConnect = new ContinuousConnectThread(address, deviceFilterString );
				mThreadContinuousConnect.start();
			}
			else
			{
				mThreadContinuousConnect.setAddress(address);
			}
		}
		catch( Exception ex )
		{
			Log.w(TAG, "Exception closing Connect Thread", ex);					
		}
	}
	
	/**
	 * Stops the supervisor first so it cannot start a fresh ConnectThread during teardown, then
	 * the ConnectThread, the IOThread and the socket, and finally reports "Device Disconnected".
	 * Everything after the supervisor step runs only once a ConnectThread has resolved mBtDevice.
	 */
	public void androidBluetoothDisconnect()
	{
		try
		{
			if (mThreadContinuousConnect != null && mThreadContinuousConnect.isAlive())
			{
				mThreadContinuousConnect.interrupt();
				// Waits up to 3 s for the thread to notice the interrupt.
				mThreadContinuousConnect.join(3000);

				if( mThreadContinuousConnect.isAlive() )
				{
					mThreadContinuousConnect.interrupt();
				}
				
				mThreadContinuousConnect = null;
			}
		}
		catch( Exception ex )
		{
			Log.w(TAG, "Exception closing Connect Thread", ex);
		}


		if( mBtDevice != null )
		{
			try
			{
				if (mThreadConnect != null && mThreadConnect.isAlive())
				{
					mThreadConnect.interrupt();
					mThreadConnect.join(3000);

					if( mThreadConnect.isAlive() )
					{
						mThreadConnect.interrupt();
					}

					mThreadConnect = null;
				}
			}
			catch( Exception ex )
			{
				Log.w(TAG, "Exception closing Connect Thread", ex);
			}

			// The IOThread ends when the interrupt hits its 20 ms sleep; join waits up to 5 s for
			// it to close the socket and clear mThreadIO.
			mRunning.set(false);
			
			if( mThreadIO != null )
			{
				mThreadIO.interrupt();
				try { mThreadIO.join( 5000 ); } catch( Exception ex ) {}
			}
			
			// clean up communication channel before we shut down the dongle
			if( mBTSocket != null )
			{
				try { mBTSocket.getInputStream().close(); } catch( Exception ex ) { Log.e(TAG, "Exception in onDestroy closing Input Stream", ex ); }
				try { mBTSocket.getOutputStream().close(); } catch( Exception ex ) { Log.e(TAG, "Exception in onDestroy closing Input Stream", ex ); }
				try { mBTSocket.close(); } catch( Exception ex ) { Log.e(TAG, "Exception in onDestroy closing Input Stream", ex ); }
			}

            try
            {
                // onThreadDisconnect only logs, so this records a stack trace for the disconnect.
                onThreadDisconnect( new Exception() );
            }
            catch( Exception ex )
            {
                Log.w(TAG, ex );
            }

			_currentAddress = "";
			Log.d(TAG, "Device Disconnected" + MessageDelimeter + mBtDevice.getName() + MessageDelimeter + mBtDevice.getAddress());
			UnitySend("Device Disconnected" + MessageDelimeter + mBtDevice.getName() + MessageDelimeter + mBtDevice.getAddress());
		}
	}
	
	public void androidBluetoothSetDeviceFilterString(String filterString)
	{
		Log.d(TAG, "androidBluetoothSetDeviceFilterString " + filterString );
		deviceFilterString = filterString;
	}
	
	/**
	 * The dialog is built on the UI thread via runOnUiThread; it cannot be cancelled, and its OK
	 * button only dismisses it.
	 */
	public void androidBluetoothInitiateUserBluetoothSettings()
	{
		Log.d(TAG, "androidBluetoothInitiateUserBluetoothSettings" );
	
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
		    public void run()
		    {
		      new AlertDialog.Builder(UnityPlayer.currentActivity)
		           .setTitle("Pair with Device")
		           .setIcon(android.R.drawable.ic_dialog_alert)
		           .setMessage("Please use the Android Bluetooth settings to pair with your Gadgetworks device.")
		           .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		           {
			           	public void onClick(DialogInterface dialog, int which) 
			           	{
			           		// do nothing
			           	}
		            })
		            .setCancelable(false).show();
		    }
		});
	}	 
	
	/**
	 * Null data is ignored; a RemoteException from WriteToIOThread is printed, not passed to the
	 * caller.
	 */
	public void androidBluetoothSendData(byte[] data)
	{
		if( data != null )
		{
			try
			{
				WriteToIOThread(data);
			}
			catch( RemoteException ex )
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Paused state enables notifications and makes ContinuousConnectThread wait 5 s per pass, not
	 * 1 s.
	 */
	public void androidBluetoothPause(boolean bPaused)
	{
		this._isPaused = bPaused;
	}
	private boolean isPaused()
	{
		return this._isPaused;
	}
	
	/**
	 * Throttle interval for notifications, in milliseconds.
	 */
	public void androidBluetoothNotificationInterval(int miliseconds)
	{ this._notificationInterval = miliseconds; }
	
	/**
	 * Reads from one connected socket: it polls available() every 20 ms, reads what has arrived
	 * and hands it to UnitySend. It stops when the socket reports disconnected, the input stream
	 * is null, its sleep is interrupted or an exception escapes, then closes the socket and clears
	 * mThreadIO.
	 */
	public class IOThread extends Thread
	{
	    public static final String IOTAG = "IOThread";
		private AtomicBoolean			mRunning = new AtomicBoolean();
		private BluetoothSocket			socket = null;
		private InputStream 			streamIn = null;
		private OutputStream			streamOut = null;
		private BlockingQueue<byte[]> 	ioQueue = null;
        private AtomicBoolean timeOutFlag;

        /**
         * Fetches both streams up front, so a socket whose streams cannot be obtained throws
         * IOException before the thread exists.
         */
        public IOThread(BluetoothSocket _socket) throws IOException
		{
				socket = _socket;		

				streamIn = socket.getInputStream();
				streamOut = socket.getOutputStream();

				setName("ListenerThread");
				mRunning.set(true);
		}
		
		public void run()
		{			
			// While running, listen.
			int countOfLoopRuns = 0;
			// A burst larger than 5160 bytes is delivered over several UnitySend calls.
			byte[] buffer = new byte[5160];

			try
			{
				// if there is any data waiting to be written, write it
				while (true) 
				{	
					byte[] queuedData = null;
					if( ioQueue != null )
					{
						queuedData = ioQueue.peek();
					}
					
					if( queuedData != null )
					{
						// write queuedData out to the dongle
						try {
							WriteToIOThread(queuedData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					//Read in streamIn, waiting until data arrives or the connection is gone
					boolean connected = true;

					int bytesAvailable = 0;
					while( connected )
					{
					    // isConnected is used only from API 14; on older devices the loop ends
					    // only through interruption or an exception.
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !socket.isConnected())
					    {
					        connected = false;
					        break;
    					}
    					if( streamIn == null )
    					{
                            connected = false;
                            break;
                        }
    					
    					// Checking available() before reading keeps read from blocking, so an
    					// interrupt is still noticed during the sleep below.
    					bytesAvailable = streamIn.available();
    					if( bytesAvailable > 0 )
    					{
    						break;
    					}
    					
    					try
    					{
    						// An interrupt that arrives while the thread is not sleeping makes the
    						// next sleep throw at once, so disconnecting still ends the loop.
    						Thread.sleep(20);
    					}
    					catch( Exception ex )
    					{
    						// interrupted: the session is being closed
    						connected = false;
    						break;
    					}
					}
											
					if( !connected )
					{
						break;
					}
					else {
					// Example: with 8000 bytes available, 5160 are read now and the remaining 2840
					// on the next pass.
					int bytesToRead = Math.min(bytesAvailable, buffer.length);
					int readBytes = streamIn.read(buffer, 0, bytesToRead);
					if (readBytes > 0)
					{
						countOfLoopRuns++;
						// Periodically ask for a garbage collection
						if (countOfLoopRuns >= 2000)
						{
							System.gc();
							countOfLoopRuns = 0;
						}
						UnitySend(buffer, readBytes);
					}
					}
				}
			}
			catch (IOException ioEx )
			{
				mRunning.set(false);
				Log.e(IOTAG, "IOException occurred, closing thread", ioEx );
			}
			catch (IndexOutOfBoundsException iobEx)
			{
				Log.e(IOTAG, "IndexOutOfBounds Exception.  Continuing.", iobEx );
			}
			catch (Exception ex )
			{
				Log.e(IOTAG, "Exception occurred", ex );
			}
			
			// close out the connection
			synchronized (this)
			{
			    try
				{
	    			mRunning.set(false);
					socket.close();
	    		}
	    		catch (Exception ex)
	    		{
	    			Log.e(IOTAG, "Exception in cleanup", ex);
	    			onClose( ex );
	    		}
                finally
                {
                    // Cleared even when close fails, so ContinuousConnectThread can start a new
                    // ConnectThread.
                    mThreadIO = null;
                }

                if( mDemoMode.get() == true )
                {
                	onClose( new Exception() );
                }

			}
			
			// Another thread may have created a new IOThread meanwhile; the address is reset only
			// if none has.
			if(mThreadIO == null)
			{
				_currentAddress = "";
			}
		}
		
		private void onClose(Exception ex) 
		{
			onThreadDisconnect( ex );
		}

		/**
		 * An IOException is logged and passed to onThreadDisconnect, which only logs it; other
		 * exceptions are only logged. The buffer is decoded as text with the default charset for
		 * the log.
		 */
		public void write( byte[] buffer )
		{
		    try
		    {
		        streamOut.write( buffer );
		    }
		    catch( IOException ex )
		    {
		        Log.e(IOTAG, "Exception writing to dongle. " + new String(buffer), ex );
                onThreadDisconnect( new NullPointerException() );
		    }
            catch( Exception ex)
            {
                Log.e(IOTAG, "Exception writing to dongle. " + new String(buffer), ex );
            }
		}
		
		public void cancel()
		{
			mRunning.set(false);
		}

        public AtomicBoolean getTimeOutFlag() {
            return timeOutFlag;
        }

        public void setTimeOutFlag(AtomicBoolean timeOutFlag) {
            this.timeOutFlag = timeOutFlag;
        }
	}
			
	/**
	 * When the disconnected device's address equals _currentAddress, runs the full disconnect so
	 * the threads and socket are released.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String 			action = intent.getAction();
            BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) )
            {
            	bd.getName().startsWith( deviceFilterString );
            }
            else if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) )
            {
            	Log.d(TAG, "ACTION_ACL_DISCONNECTED");
            	
            	// compareTo returns 0 only for equal strings; _currentAddress was trimmed when it
            	// was stored, so the broadcast address is trimmed too.
            	if( _currentAddress.compareTo(bd.getAddress().trim()) == 0 )
            	{
            		try
            		{
            			Log.d(TAG, "ACTION_ACL_DISCONNECTED with good address");
            			androidBluetoothDisconnect();
            		}
            		catch( Exception ex )
            		{
            			//not worth throwing
            		}
            	}
            }
        }
    };

	/**
	 * Logs the exception it is given; callers pass a fresh Exception only to record where the
	 * disconnect came from.
	 */
	public synchronized void onThreadDisconnect( Exception ex )
	{
	    try
	    {
            Log.e(TAG, "OnThreadDisconnect:: ", ex);
		}
	    catch( Exception ex2)
	    {
	        Log.e(TAG, "Error in OnThreadDisconnect:: ", ex2 );
        }
	}
	
	/**
	 * Stops the session, disables the adapter if mShutdownBt is set, then unregisters the receiver
	 * that androidBluetoothInitialize registered.
	 */
	public void onDestroy()
	{
		androidBluetoothDisconnect();
				    			    			
		if( mBtAdapter != null && mShutdownBt == true )
		{
			mBtAdapter.disable();
		}

		UnityPlayer.currentActivity.unregisterReceiver(mReceiver);
	}

	/**
	 * Shares the instance lock with onThreadDisconnect. Outside demo mode it writes through the
	 * current IOThread; if that throws a NullPointerException, as with no IOThread, it builds one
	 * on mBTSocket, writes through it before starting it, then starts it. Failure there throws a
	 * RemoteException carrying the first error; other write errors are only logged.
	 */
	private synchronized void WriteToIOThread(byte[] bytes) throws RemoteException
	{
		if( getDemoMode().get() == false )
		{
    		// write data
    		try
            {
            	mThreadIO.write(bytes);

            	// Logs each written buffer as hex under its own log tag.
            	Log.d("Log for Robin", bytesToHex(bytes));
        	}
        	catch (Exception ex)
    		{
				// a missing IOThread surfaces as a NullPointerException; recreate it on the open socket
    			try {
    				if(ex instanceof NullPointerException){
    					this.mThreadIO = new IOThread(mBTSocket);
    					this.mThreadIO.write(bytes);
    					this.mThreadIO.start();
    				}
                }
    			catch(Exception e)
    			{
    				Log.e(TAG, "Error starting new thread with open socket", e );
    				throw new RemoteException(ex.toString());
    			}

            	Log.w(TAG, "Error writing to IOThread", ex );

        	}
		}
	}
		
	/**
	 * Two uppercase hex digits per byte; the & 0xFF removes the sign, so (byte)-1 becomes 255 and
	 * "FF", and {0x0A, 0x1F} gives "0A1F". An empty array gives an empty string.
	 */
	static public String bytesToHex(byte[] bytes) {
    char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    char[] hexChars = new char[bytes.length * 2];
    int v;
    for ( int j = 0; j < bytes.length; j++ ) {
        v = bytes[j] & 0xFF;
        hexChars[j * 2] = hexArray[v >>> 4];
        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    	}
    	return new String(hexChars);
	}
	
	/**
	 * Makes up to 30 connection attempts to one address. It first closes any socket left from
	 * before, then each attempt resolves the device, waits for the adapter to be on, builds a
	 * socket, connects and, on success, starts the IOThread and reports "Device Connected".
	 */
	protected class ConnectThread extends Thread 
	{
		private AtomicBoolean 	mRunning = new AtomicBoolean(false);
		private String 			address;

		public ConnectThread(String address, String devicetype) 
		{
			this.address = address;
			setName("ConnectThread");
		}

		public synchronized String getAddress() 
		{
			return address;
		}
		
		public void cancel() 
		{
			mRunning.set(false);
		}


		public void run() 
		{
			mRunning.set(true);

			try
			{
			    // android throws an exception with closing a non-connected bluetooth socket and docs do not state how sockets are
                // left connected however there is a still a handle on it we do not want left over.
                if( mBTSocket != null  )
                {
                    try
                    {
                        mBTSocket.getInputStream().close();
                        mBTSocket.getOutputStream().close();
                    }
                    catch( Exception ex1 ) {}

		            mBTSocket.close();

					onThreadDisconnect( new Exception() );
                }
			}
			catch( Exception eff )
			{
			    Log.e(TAG, "Attempting to close socket before connect failed.", eff );
			}


            long connectStartTime = System.currentTimeMillis();
			
			// The loop ends after 30 attempts, on interruption, when cancel clears mRunning, or at
			// the break after a successful connect.
			for( int iConnectAttempts = 1; iConnectAttempts <= 30 && mRunning.get(); iConnectAttempts++ )
			{
				try
				{
					if( Thread.interrupted() )
					{
						throw new InterruptedException();
					}

					// With a malformed address an attempt does nothing, so all 30 attempts finish
					// almost at once.
					if( BluetoothAdapter.checkBluetoothAddress(address))
					{
		                // The cached device is reused when its trimmed address matches; otherwise
		                // a device for the new address is fetched.
		                if( mBtDevice == null || mBtDevice.getAddress().trim().equals(address.trim()) == false)
		                {
		                	mBtDevice = mBtAdapter.getRemoteDevice( address );
		                }
		                
		                if( mBtDevice != null )
		                {
							if( Thread.interrupted() )
							{
								throw new InterruptedException();
							}

		                	// Wait until the bluetooth adapter is actually running; on interruption or error try the next attempt
		                	try
		                	{
			                	// Spins without sleeping until the adapter reports STATE_ON,
			                	// checking for interrupts on each pass.
			                	while( mBtAdapter.getState() != BluetoothAdapter.STATE_ON )
			                	{
									if( Thread.interrupted() )
									{
										throw new InterruptedException();
									}
			                	}
		                	}
		                	catch( Exception ex )
		                	{
		                		continue;
		                	}

		                	// Any socket from an earlier attempt is closed and dropped before a
		                	// new one is built.
		                	if( mBTSocket != null )
			                {		
								try { mBTSocket.getInputStream().close(); } catch( Exception ex1 ) {}
			                	try { mBTSocket.getOutputStream().close(); } catch( Exception ex2 ) {}
			      
			                	if( mBTSocket != null )
			                	{
			                		mBTSocket.close();
			                	}

			                	mBTSocket = null;
			                }

			                mBtAdapter.cancelDiscovery();

		                	try
			    			{
			            			// Reflection calls createRfcommSocket(int) for RFCOMM channel
			            			// 1; if that fails, the socket comes from the service record
			            			// for mUUID below.
			            			Method m 	= mBtDevice.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
			            			mBTSocket 	= (BluetoothSocket)m.invoke(mBtDevice, new Object[] {1});
			    			}
			    			catch (Exception ex5)
			    			{
			    				mBTSocket = null;
			    			}

				    		if (mBTSocket == null) 
				    		{
				        		mBTSocket = mBtDevice.createRfcommSocketToServiceRecord(mUUID);
				    		} 

				    		if( mBTSocket != null )
				    		{
			                	// An ongoing discovery scan slows connect(), so it is cancelled
			                	// again right before connecting.
			                	if( mBtAdapter.isDiscovering() )
			                		mBtAdapter.cancelDiscovery();

			                	// if by chance this thread is cancelled while sleeping
			                	if( Thread.interrupted() )
			        			{
			        				throw new InterruptedException();
			        			}

			                	if (mRunning.get() == true)
			                	{
			                		try
			                		{
			                			// Blocks until connected or failed; on failure the socket
			                			// is closed and nulled, so the attempt ends without an
			                			// IOThread and the next one starts with no pause.
			                			mBTSocket.connect();
			                		}
			                		catch( Exception ex3 )
				    				{
			                			if( mBTSocket != null )
			                			{
			                				mBTSocket.close();
			                			}

			                			mBTSocket = null;
				    				}

				    				// A new IOThread starts only when no reader is alive, so a
				    				// live session is never given a second reader.
				    				if( mBTSocket != null && (mThreadIO == null || mThreadIO.isAlive() == false))
				    				{
										synchronized (this)
				    					{
				    						// Clearing this lets the supervisor see no running
				    						// ConnectThread; mThreadIO, set just below, still
				    						// keeps it from starting another.
				    						mThreadConnect = null;
				    					}

				    					mThreadIO = new IOThread(mBTSocket);
				    					mThreadIO.setPriority( Thread.MAX_PRIORITY );
                                        mThreadIO.start();
				    					// Stored for mReceiver, which compares it with the address
				    					// in disconnect broadcasts.
				    					_currentAddress = mBtDevice.getAddress().trim();
				    					UnitySend("Device Connected" + MessageDelimeter + mBtDevice.getName().trim() + MessageDelimeter + mBtDevice.getAddress().trim());
				    					break;
				    				}
			                	}
				    		}
		                }
					}
				}
				catch( InterruptedException ex4 )
				{
					break;
				}
	    		catch( IOException ex6 )
	    		{
	    			Log.e(TAG, "Attempt "  + iConnectAttempts + " to connect to " + address + " failed. ", ex6);
	    		}
				catch (Exception ex7) {
					ex7.printStackTrace();
				}
			}

            // Elapsed time in seconds for the whole connect run, e.g. 2500 ms is logged as 2.5.
            float connectTime = (float) ((System.currentTimeMillis()-connectStartTime)/1000.0);
            Log.d("TIME FOR CONNECTION", Float.toString(connectTime));
			
			mRunning.set(false);
		}
	}

	/**
	 * Supervises reconnection: each pass starts a ConnectThread if none is alive and no IOThread
	 * exists, and otherwise sleeps 5 s when paused or connected, or 1 s while a ConnectThread is
	 * still working. Any interrupt, seen by the flag check or during a sleep, ends the loop.
	 */
	protected class ContinuousConnectThread extends Thread 
	{
		private String address;
		private AtomicBoolean mRunning = new AtomicBoolean(false);
		
		public ContinuousConnectThread(String address, String devicetype)
		{
			this.address = address;
			setName("ContinuousConnectThread");
		}

		public synchronized String getAddress() 
		{
			return address;
		}

		public synchronized void setAddress(String address) 
		{
			this.address = address;
		}

		public void cancel() 
		{
			mRunning.set(false);
		}
		
        public void run() 
        {
        	mRunning.set(true);

        	try
        	{
        		while( mRunning.get() )
            	{
        			if( Thread.interrupted() )
        			{
        				throw new InterruptedException();
        			}

        			if( (mThreadConnect == null || mThreadConnect.isAlive() == false) && mThreadIO == null )
                	{
                		Log.d(TAG, "ContinuousConnectThread starting ConnectThread.");
                		// Uses the current address field, so a setAddress call affects only
                		// ConnectThreads created after it.
                		mThreadConnect = new ConnectThread( address, deviceFilterString );
                		mThreadConnect.start();
                	}
            		else if( isPaused() == true || mThreadIO != null )
                	{
            			Log.d(TAG, "ContinuousConnectThread long wait.");
            			Thread.sleep( 5000 ); // thread sleep for 5000 ms
                	}
                	else
                	{
                		Log.d(TAG, "ContinuousConnectThread short wait.");
            			Thread.sleep( 1000 ); // thread sleep for 1000 ms
                	}
            	}
        	}
        	catch( Exception ex )
        	{
        		// do nothing
        	}

        	mRunning.set(false);
        }
	}  

	public AtomicBoolean getDemoMode() {
		return mDemoMode;
	}
	/**
	 * Replaces the AtomicBoolean instead of setting it, so an object fetched earlier through
	 * getDemoMode keeps its old value.
	 */
	public void setDemoMode(boolean mDemoMode) {
		this.mDemoMode = new AtomicBoolean(mDemoMode);
	}
}
