package com.lorbenix.jadvanced.modular;

import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * A class that takes care of storing ModuleDef instances and 
 * providing an interface for accessing them. This class may also enforce
 * unique keys for users. 
 * 
 * @see ModuleContainerPanel
 */
public abstract class AbstractModuleDefManager implements ModuleFrameActivityListener 
{
	/**
	 * Maps each map key to its AbstractModuleDef. addModule puts entries, and the dismiss
	 * paths remove them, restoring one whose dismissal the user declines.
	 */
	private Map moduleDefs ; 	
	private ModuleContainerPanel containerPanel;

	/**
	 * You _must_ call assignModuleContainerPanel() after construction
	 * to ensure that this class operates properly.
	 */
	public AbstractModuleDefManager()
	{
		moduleDefs = Collections.synchronizedMap(new HashMap()) ;
	}
	
	/**
	 * Used internally to assign the container panel.
	 * Assigning a ModuleContainerPanel is extremely important as it is constrained to enforce
	 * certain behavior notifications to the container panel.
	 */
	void assignModuleContainerPanel(ModuleContainerPanel p)
	{
		containerPanel = p ;
	}
	
	/**
	 * Used for building a unique key for each module if this
	 * is required by the user.
	 * @return a string token to identify a specific ModuleDefManager.
	 * The base used for creating unique keys for accessing module definitions.
	 */
	protected abstract String accessManagerKey() ;

	/**
	 * Checks to see if a ModuleDef exists by the specified key.
	 */
	protected final boolean containsModuleWithKey(String mapKey)
	{
		return accessModuleDef(mapKey) != null ;
	}
	
	/**
	 * Search for a ModuleDef with the specified key.
	 * Returns null if key does not exist.
	 */
	protected final AbstractModuleDef accessModuleDef(String mapKey)
	{
		return (AbstractModuleDef) moduleDefs.get(mapKey) ;
	}
	
	
	/**
	 * Recognize to display a module frame at the container pane. 
	 * If you are attempting to override this method, you probably
	 * should be using recognizeModuleFrameDemanded_Additional.
	 */
	public final void recognizeModuleFrameDemanded(String mapKey)
	{
		// Recognition is only allowed if there exists a matching module def.
		if (moduleDefs.containsKey(mapKey))
		{
			// Unknown keys are ignored without notice, so the hook only ever sees registered
			// modules.
			recognizeModuleFrameDemanded_Additional(mapKey) ;
		}
	}
	
	/**
	 * Override to add any additional actions when a module demand is requested.
	 */
	protected void recognizeModuleFrameDemanded_Additional(String mapKey) 
	{
		// NOTE: Default has no effect.
	}

	/**
	 * Recognize to dismiss a module frame at the container pane.
	 * If you are attempting to override this method, you probably
	 * should be using recognizeModuleFrameDismissed_Additional.
	 */
	public final void recognizeModuleFrameDismissed(String mapKey)
	{
		// The entry is removed before the hook runs, so a second dismissal of the same key finds
		// nothing and the hook runs at most once per registration.
		AbstractModuleDef def = (AbstractModuleDef) moduleDefs.remove(mapKey) ;
		
		if (def != null)
		{
			recognizeModuleFrameDismissed_Additional(mapKey, def) ;
		} // end if
	}
	
	/**
	 * Perform any additional actions for dismissing a module.
	 */
	protected  void recognizeModuleFrameDismissed_Additional(String mapKey, AbstractModuleDef def)
	{
		// NOTE: Default has no effect.
	}
	
	/**
	 * The user is demanding the specified module. If this method is not called from
	 * the event dispatch thread, the command is reissued on the event dispatch thread.
	 * Also, assignModuleContainerPanel must be called after construction. If the key
	 * is registered, a call to ModuleContainerPanel.demandModule() will be invoked;
	 * otherwise a ModuleNotInstalledException is thrown.
	 */
	protected void demandModuleDef(final String mapKey) throws ModuleNotInstalledException
	{
		// This is checked before any hop to the event thread, so misuse fails in the caller's
		// thread.
		if (containerPanel == null)
		{
			throw new IllegalStateException("Error: assignModuleContainerPanel " +
				"must be called after construction!") ;
		}
		
		// The key is checked on the calling thread. Off the event thread the demand runs later,
		// and if the module is gone by then the exception is only logged, never thrown to the
		// caller.
		if (moduleDefs.containsKey(mapKey))
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				containerPanel.demandModule(mapKey) ;
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable() {					
					public void run()
					{
						ModuleContainerPanel panel = containerPanel ;
						
						try
						{
							 panel.demandModule(mapKey) ;
						}
						catch (ModuleNotInstalledException e)
						{
							// NOTE: Ideally we would be passing down notice to the user.
							// But implementing a notice method at this point could be inappropriate 
							// at this point.
							LoggingManager.warn(moduleDefManagerClass == null ? 
								(moduleDefManagerClass=
									loadClass("com.lorbenix.jadvanced.modular.AbstractModuleDefManager")) : moduleDefManagerClass,
								 "Error demanding module!", e) ;
						} // end catch
					} // end run
				}) ;
			} // end else isEventDispatchThread
		} // end if mapKey exists
		else
		{
			throw new ModuleNotInstalledException(mapKey) ;
		}
	}
	/**
	 * Shared by all instances and filled on the first logged message. Every writer stores the same
	 * Class.
	 */
	static Class moduleDefManagerClass ;
	/**
	 * Add a new module to the container panel. This method must be called
	 * from the event dispatch thread.  If not, this method will automatically
	 * reissue the command on the event thread.  Also, assignModuleContainerPanel
	 * must be called after construction for this to be used properly.
	 * Throws an IllegalStateException if this is not the case.
	 */
	protected void addModule(final ModuleDefinition def) 
		throws ModuleNameCollisionException, IllegalStateException
	{ 
		if (containerPanel == null)
		{
			throw new IllegalStateException("Error: assignModuleContainerPanel " +
				"must be called after construction!") ;
		}
		
		// The order is add to panel, then demand and maximize, then register here. Registering
		// last means a ModuleNameCollisionException from the panel leaves the map unchanged.
		if (SwingUtilities.isEventDispatchThread())
		{			
			try
			{
				String mapKey = def.getMapKey() ;
				
				containerPanel.addModule(def) ;
				
				// Demands and maximize module.
				containerPanel.demandModule(mapKey) ;
				containerPanel.maximizeModule(mapKey) ;
				
				// Register the module for later compare operations.
				moduleDefs.put(mapKey, def) ;
			}
			catch (ModuleNotInstalledException e)
			{
				// Will never occur -- just submitted it above.
			}
		}
		else
		{
			// Off the event thread the whole call is repeated later on that thread. A name
			// collision can then no longer reach the caller, so it is logged instead.
			SwingUtilities.invokeLater(new Runnable() {				
				public void run()
				{
					try
					{
						addModule(def) ;
					}
					catch (ModuleNameCollisionException e)
					{
						LoggingManager.warn(moduleDefManagerClass == null ? 
							(moduleDefManagerClass=	loadClass("com.lorbenix.jadvanced.modular.AbstractModuleDefManager")) :
								moduleDefManagerClass, "Error adding module: " + def.getMapKey(), e) ;
					} // end catch
				} // end run
			}) ;
		} // end add module
	}
	
	/**
	 * <p>Dismiss an existing module. If this method is not called from the event dispatch thread,
	 * it will automatically reissue and refer the command to the event dispatch thread for execution.
	 * Also, assignModuleContainerPanel must be called after construction for this to
	 * be used properly. If the module is registered, a call to dismissModuleOrThrow() will be
	 * issued on the container panel.</p>
	 * 
	 * @param mapKey The key value to locate the module.
	 */
	protected void dismissModule(final String mapKey)
	{
		// Only keys registered here are passed on to the panel. Unknown keys are logged at info
		// level.
		if (SwingUtilities.isEventDispatchThread())
		{
			// Remove the module from the list.
			AbstractModuleDef removedModDef = (AbstractModuleDef) moduleDefs.remove(mapKey) ;
			
			// Check it removed module mapKey.
			//
			// NOTE: Potential problem here is that this could be an arbitrary
			// module key.  Could actually prematurely remove a module.
			if (removedModDef != null)
			{
				try
				{
					// A UserVisibleException from the panel is handed back to it for display
					// rather than propagated.
					containerPanel.dismissModuleOrThrow(mapKey) ;
				}
				catch (UserVisibleException e)
				{
					// User chose not to remove module.
					moduleDefs.put(mapKey, removedModDef) ;
					containerPanel.recognizeUserVisibleException(e) ;
				} // end catch user chose not to remove module.
				catch (ModuleNotInstalledException e)
				{
					// Not thrown.
				} // end catch ModuleNotInstalledException.
			} // end if module existed
			else
			{
				LoggingManager.info((moduleDefManagerClass == null) ? 
					(moduleDefManagerClass = loadClass("com.lorbenix.jadvanced.modular.AbstractModuleDefManager")) :
						moduleDefManagerClass, "Cannot remove module; module key does not exist: " + mapKey) ;
			}
			
		} // end if isEventThread
		else
		{
			// There is no result to return, so the caller does not wait and is not told the
			// outcome.
			SwingUtilities.invokeLater(new Runnable() {				
				public void run()
				{
					dismissModule(mapKey) ;
				}
			}) ;
		}
	}
	
	/**
	 * ClassNotFoundException is turned into NoClassDefFoundError with the same message, so callers
	 * need no checked handling.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name) ;
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage()) ;
		}
	}
} // end AbstractModuleDefManager
