/*
 * Runs logcat on a background thread and passes each output line to the subclass through
 * onLogLine. Callers use start2 to set the context and clear the filters, then addFilter, then
 * startWatching. run checks canRun, kills any logcat whose PID an earlier run saved, launches
 * logcat with the filters as arguments, and saves the new PID in the "NCG2SDK" preferences.
 * stopWatching ends the loop, destroys the process, waits for the thread and resets the saved PID
 * to -1.
 */
package com.privofen.ncg2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class LogCatWatcher implements Runnable{
	protected Context context;
	private Thread watchThread = null;
	/**
	 * Marked volatile because stopWatching clears it from another thread while run polls it.
	 */
	private volatile boolean watching = false;
	private Process logcatProcess;
	private ArrayList<String> filters = new ArrayList<String>();
	
	/**
	 * Static, so disableLog and enableLog affect every instance. It switches only logDebug output.
	 */
	private static boolean logEnabled = true;
	
	public static void disableLog(){
		logEnabled = false;
	}
	
	public static void enableLog(){
		logEnabled = true;
	}
	
	public abstract boolean canRun();
	public abstract void onLogLine(String line);
	
	//If previous application instance did not release the process, kill that one
	private void killPreviousLogcat(){
		logDebug("[killPreviousLogCatProcess] ++");
		
		// -1 marks that no process is saved, and only positive PIDs are killed.
		int logCatPid = context.getSharedPreferences("NCG2SDK", Context.MODE_PRIVATE).getInt("LogCatPID", -1);
		
		logDebug("[killPreviousLogCatProcess] : PID [" + logCatPid + "]");
		
		if(logCatPid > 0){
			android.os.Process.killProcess(logCatPid);
		}
		logDebug("[killPreviousLogCatProcess] --");
	}
	
	@SuppressWarnings("deprecation")
	private void storeLogcatPid() throws IllegalAccessException{
        int pid = -1;

		// The PID is read by reflection only when the process class has this exact name, and the
		// first of "pid" or "id" that exists wins. Otherwise -1 is stored, which
		// killPreviousLogcat ignores.
		String processClass = logcatProcess.getClass().getName();

        if (android.os.Process.supportsProcesses() && processClass.equals("java.lang.ProcessManager$ProcessImpl")) {

            // the pid is only reachable through the implementation's private field
            ArrayList<String> pidFieldNames = new ArrayList<String>();
            pidFieldNames.add("pid");
            pidFieldNames.add("id");

            for(String fieldName : pidFieldNames){
            	try{
                    Field pidField = logcatProcess.getClass().getDeclaredField(fieldName);

                    pidField.setAccessible(true);
                    pid = pidField.getInt(logcatProcess);
                    break;
                } catch (NoSuchFieldException e) {
                }
            }
        }
		
        SharedPreferences.Editor sharedPreEditor = context.getSharedPreferences("NCG2SDK", Context.MODE_PRIVATE).edit();
       	sharedPreEditor.putInt("LogCatPID", pid);
       	sharedPreEditor.commit();		
	}
	
	/**
	 * Start LogCatWatcher. Should call before startWatching()
	 * @param ctx Context required to store logcat PID
	 * @return always true
	 */
	public boolean start2(Context ctx){
		context = ctx;
		// Clearing the filters here means any tags added before start2 are lost, which is why
		// addFilter must come after it.
		filters.clear();
		
		return true;
	}
	
	/**
	 * Add filter for the log data. Should be called before startWatching()
	 * @param tag
	 */
	public void addFilter(String tag){
		filters.add(tag);
	}
	public void stop(){
		stopWatching();
	}
	
	/**
	 * Start new thread to watch the log data. start2() is required before
	 * @return
	 */
	public boolean startWatching(){
		// A second call while watching returns true without starting another thread.
		if(this.watching)
			return true;
		
		watching = true;
		watchThread = new Thread(this);
		watchThread.start();
		
		return true;
	}
	
	public void stopWatching(){
		Log.d("NCG_Agent", "stopWatchLogcatDataThread() Called.");
		
		watching = false;
		
		// Destroying the process ends its output stream, so a readLine blocked in run can return
		// and the loop can see the cleared flag.
		if(logcatProcess != null){
			logcatProcess.destroy();
		}
		
		if(watchThread != null){
			watchThread.interrupt();
			watching = false;
			
			try {
				// Waits at most three seconds, and the thread reference is dropped even if the
				// thread is still running.
				watchThread.join(3000); //timeout 3sec
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			watchThread = null;
		}
		
		if(context != null){
			clearPreviousLogcatPid(context);
		}		
	}
	
	@Override
	public void run() {
		logDebug("[logcatProcess] run() ++ ");
		
		// When the subclass refuses, the flags are reset so a later startWatching can try again.
		if(!canRun()){
			watching = false;
			watchThread = null;
			return;
		}
        
        killPreviousLogcat();
        
        logcatProcess = null;
		try {
			ArrayList<String> command = new ArrayList<String>();
			command.add("logcat");
			// Without -d logcat keeps running and streams each new line until the process is
			// destroyed.
			command.addAll(this.filters);			
			
			logcatProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));
		} 
		catch (IOException e) {
			e.printStackTrace();
			watching = false;
			return;
		}
		
		// A failure to save the PID is only printed, and watching continues.
		try {
			storeLogcatPid();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		InputStream logStream = logcatProcess.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(logStream));
		
		// Pauses 1 ms per line. At end of stream readLine returns null, so the loop polls every
		// 100 ms until the flag is cleared. An interrupt during that pause restarts the loop,
		// which rechecks the flag; an IOException ends it.
		while(watching == true){
			try { Thread.sleep(1); } catch(InterruptedException e) { }
			
			String line;
			try {
				line = reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			
			if(line != null){
				onLogLine(line);
			}else{
				try { Thread.sleep(100); } catch(InterruptedException e) { continue; }
			}
		}
			
		try {
			reader.close();
			logStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		watching = false;
	}
	
	private static void logDebug(String msg){
		if(logEnabled)
			Log.d("LogCatProcess", msg);
	}
	
	public void clearLogcatBuffer(){
		try{
			// Runs "logcat -c" and waits for it to exit. Any failure is printed and ignored.
			Process processLogcat = Runtime.getRuntime().exec(new String[] {"logcat", "-c"});
			processLogcat.waitFor();
			processLogcat.destroy();
		}
		catch(IOException e){
			e.printStackTrace();
		}catch (InterruptedException e){
			e.printStackTrace();
		}
	}
		

	
	/**
	 * Static, so it can reset the saved PID to -1 with only a Context. stopWatching calls it
	 * whenever a context has been set.
	 */
	public static void clearPreviousLogcatPid(Context ctx){
		logDebug("[clearPreviousLogCatProcessID] ++");
				
        SharedPreferences.Editor sharedPreEditor = ctx.getSharedPreferences("NCG2SDK", Context.MODE_PRIVATE).edit();
       	sharedPreEditor.putInt("LogCatPID", -1);
       	sharedPreEditor.commit();
		
		logDebug("[clearPreviousLogCatProcessID] --");
	}
}
