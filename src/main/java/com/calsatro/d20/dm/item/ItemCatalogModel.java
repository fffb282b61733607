/*
 * Holds the DM's item templates in an IdentityHashSet and reads them from, or writes them to, a
 * text file with one encoded template per line. Callers read the items only through an
 * unmodifiable view or an array copy, and change them only through add, assign and remove. Both
 * load and save log any failure and rethrow it as a UserVisibleException.
 */
package com.calsatro.d20.dm.item;

import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.common.util.IdentityHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ItemCatalogModel{
	private final IdentityHashSet items = new IdentityHashSet();
	
	/**
	 * A live read-only wrapper: later adds and removes show through it, but calling mutators on it
	 * throws.
	 */
	public Set<ItemTemplate> accessItems(){
		return Collections.unmodifiableSet(this.items);
	}
	
	public void addItem(ItemTemplate item){
		items.add(item);
	}
	
	public void addItems(List<ItemTemplate> items){
		this.items.addAll(items);
	}
	
	/**
	 * Replaces the whole content; an empty list leaves the catalog empty.
	 */
	public void assignItems(List<ItemTemplate> items){
		this.items.clear();
		this.items.addAll(items);
	}
	
	public void removeItem(ItemTemplate item){
		// A failed removal is logged as severe and not thrown, so deleting from the UI goes on for
		// the other items.
		if(!items.remove(item))
			LoggingManager.severe( ItemCatalogModel.class, "Failed to remove item not in _items: " + item);
	}
	
	public final ItemTemplate[] asArray(){
		// With a zero-length array, toArray allocates a new ItemTemplate array of the set's size.
		return (ItemTemplate[]) this.items.toArray( new ItemTemplate[0]);
	}
	
	public static ItemCatalogModel load(File storageFile) throws UserVisibleException {
		ItemCatalogModel model = new ItemCatalogModel();
		
		// A path that does not exist, or is a directory, gives an empty catalog rather than an
		// error.
		if(storageFile.isFile()){
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(storageFile));
				String line = null;
				while((line=reader.readLine()) != null){
					// The first line that fails to decode aborts the whole load, and the partly
					// built model is thrown away with the exception.
					ItemTemplate gamebuilt = ItemTemplate.decode(line);
					model.addItem( gamebuilt);
				}
			} catch (Exception e) {
				String message = "Failed to load ItemCatalogModel";
				LoggingManager.warn( ItemCatalogModel.class, message, e);
				throw new UserVisibleException(message);
			} finally {
				if(reader != null)
					try {
						reader.close();
					} catch (IOException ioe) {
						LoggingManager.warn( ItemCatalogModel.class, "Failed to close reader", ioe);
					}
			}
		}
		
		return model;
	}
	
	public static void save( ItemCatalogModel tables, File storageFile) throws UserVisibleException {
		FileWriter writer = null;
		try {
			// Parent directories are made before the writer opens the file.
			FileLibrary.ensurePathExists(storageFile);
			writer = new FileWriter( storageFile);
			ArrayList<ItemTemplate> templates = new ArrayList<ItemTemplate>(tables.accessItems());
			// Sorting uses ItemTemplate's natural order, so the same catalog always writes the
			// same file.
			Collections.sort(templates);
			for(Iterator<ItemTemplate> i=templates.iterator(); i.hasNext(); ){
				ItemTemplate template = i.next();
				writer.write(template.encode());
				// CRLF goes only between entries; three items give two separators and no trailing
				// newline, which readLine in load accepts.
				if(i.hasNext())
					writer.write("\r\n");
			}
		}catch( Exception e) {
			String message = "Failed to save ItemCatalogModel";
			LoggingManager.warn( ItemCatalogModel.class, message, e);
			throw new UserVisibleException( message + ": " + e.getMessage());
		}finally{
			if(writer != null )
				try {
					writer.close();
				} catch (IOException ioe) {
					LoggingManager.warn( ItemCatalogModel.class, "Failed to close writer", ioe);
				}
		}
	}
}
