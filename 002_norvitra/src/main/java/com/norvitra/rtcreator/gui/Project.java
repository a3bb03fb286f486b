/*
 * Keeps the list of conversion items together with the conversion options, and runs a conversion
 * of the whole list on a background thread. addItem wraps a directory or a file in an item whose
 * name is unique within the list, then adds it under the object's lock. convert opens a progress
 * dialog sized by the items' total ringtone count. A worker thread then picks a strategy from the
 * options' target number and hands it the item list while holding the project lock, so the
 * synchronized edit methods wait until the conversion ends. The running flag is raised and lowered
 * around that work.
 */
package com.norvitra.rtcreator.gui;

import com.norvitra.common.IOUtils;
import com.norvitra.common.plugin.Plugin;
import com.norvitra.common.plugin.PluginManager;
import com.norvitra.rtcreator.plugins.ConversionStrategyPlugin;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Project {
	ConversionOptions options = new ConversionOptions();
	ArrayList items = new ArrayList();
	boolean conversionRunning = false;
	
	public Project(){}
	
	public boolean isConversionRunning() {
		return conversionRunning;
	}

	public void setConversionRunning(boolean conversionRunning) {
		this.conversionRunning = conversionRunning;
	}
	
	public void addItem(File f){
		ConversionItem item;
		String uniqueName = getUniqueName(f);
		if (f.isDirectory()){
			item = new DirectoryItem(uniqueName, f);
		}else{
			item = new FileItem(uniqueName, f, options.isNonUntitled());
		}
		synchronized (this){
			// contains relies on the items' equals, so an item judged equal to one already listed
			// is dropped without notice.
			if (!items.contains(item))items.add(item);
		}
	}
	
	/**
	 * Starts from the name IOUtils.getFileName derives from the file name; if an item already uses
	 * it, appends 2, 3 and so on until a free name is found. For example, with "tune" and "tune2"
	 * taken the result is "tune3".
	 */
	private String getUniqueName(File f){
		String filename = IOUtils.getFileName(f.getName());
		if(!isNameUnique(filename)){
			int num = 1;
			while(true){
				num++;
				String suffix = String.valueOf(num);
				if(isNameUnique(filename + suffix)){
					filename+= suffix;
					break;
				}
			}
		}
		return filename;
	}
	
	private synchronized boolean isNameUnique(String name){
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			ConversionItem item = (ConversionItem) iterator.next();
			if (item.getUniqueName().equals(name)) return false;
		}
		return true;
	}
	
	public int getItemCount(){
		return items.size();
	}
	
	public ConversionItem getItem(int index){
		return (ConversionItem) items.get(index);			
	}
	
	public void convert(final Frame f) {
		final ConversionProgressDialog progressDialog = new ConversionProgressDialog(f, getRingtoneCount(), getOptions().getLocalizer());
		progressDialog.setVisible(true);

		Thread convertThread;
		convertThread = new Thread() {
			public void run() {
				setConversionRunning(true);
				synchronized (Project.this) {
				ConversionStrategy s = null;
				// Target 0 writes into a zip archive and 1 writes plain files, each either beside
				// the sources or in a chosen folder. Any other value is matched against plugin
				// strategy ids, and the first match wins; with no match s stays null and nothing
				// is converted.
				if (options.getTarget() == 0) {
					if (!options.isTargetSameFolder())
						s = new ZipConversionStrategy(options, progressDialog, progressDialog);
					else
						s = new SameDirectoryZipConversionStrategy(options, progressDialog, progressDialog);
				} else if (options.getTarget() == 1) {
					if (options.isTargetSameFolder())
						s = new SameDirectoryConversionStrategy(options, progressDialog, progressDialog);
					else
						s = new DirectoryConversionStrategy(options, progressDialog, progressDialog);
				} else {
					// look for a plugin providing the selected target
					Plugin[] plugins = PluginManager.getLoadedPlugins();
					for (int i = 0; i < plugins.length; i++) {
						if (plugins[i] instanceof ConversionStrategyPlugin) {
							ConversionStrategyPlugin cp = (ConversionStrategyPlugin) plugins[i];
							// Plugin strategies receive the options, both inspectors and the
							// parent frame through setters rather than through a constructor.
							if (options.getTarget() == cp.getStrategyId()) {
								s = cp.getConversionStrategy();
								s.setOptions(options);
								s.setProgressInspector(progressDialog);
								s.setErrorInspector(progressDialog);
								s.setParent(f);
								break;
							}
						}
					}
				}
				if (s!=null) s.convert(items);
				}
				setConversionRunning(false);
			}
		};

		// Priority 8 lies above Thread.NORM_PRIORITY, which is 5.
		convertThread.setPriority(8);
		convertThread.start();
	}
	
	private int getRingtoneCount(){
		int c =0;
		ConversionItem item;
		for (int i = 0; i<items.size() ; i++) {
			item = (ConversionItem) items.get(i);
			c += item.getRingtoneCount();
		}
		return c;
	}
	
	public synchronized boolean isEmpty(){
		return items.isEmpty();
	}
	
	/**
	 * Sorts the caller's array in place, then removes from the highest index down so that each
	 * removal leaves the lower indices still valid; out-of-range indices are skipped. For {3, 1}
	 * on five items, index 3 goes first, then index 1.
	 */
	public synchronized void deleteItems(int[] indices) {
		Arrays.sort(indices);
		for (int j = indices.length - 1; j>=0 ; j--) {
			if (indices[j] < 0 || indices[j] >= items.size()) continue;
			items.remove(indices[j]);
		}
	}

	public ConversionOptions getOptions() {
		return options;
	}

	public synchronized void setOptions(ConversionOptions options) {
		this.options = options;
	}

}
