/*
 * Paints a creature's image stretched over the whole panel, overlays damage through the inherited
 * painter, and prints the creature's UIN on top when the app is showing creature IDs. Assigning a
 * creature reloads its image through the app's image provider and, when effects are enabled,
 * clears and re-lays out the grid content panel. Change listeners are kept in a list created on
 * demand, and they are notified only when notifyChangeListeners is called.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.DamagePanel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreatureStatusView extends DamagePanel
{
    private final AbstractApp app;
    private final ImageProvider imageProvider;
    
    private Image creatureImage;
    
    private GenericCreatureModel creature;
    
    /**
     * Created on the first add and reset to null when the last listener is removed, so null means
     * no listeners; transient keeps it out of serialized state.
     */
    private transient ArrayList changeListeners;
    
    private final JComponent contentPanel;
    private final boolean showEffects;
    private boolean unusedFlag;

    public CreatureStatusView( AbstractApp app, GenericCreatureModel creature, boolean showEffects )
    {
        super(app, false);
        
        this.app = app;
        this.imageProvider = app.accessImageProvider();
        
        // Two-column grid with 2-pixel gaps; zero rows lets it grow a row at a time as components
        // are added.
        this.contentPanel = PanelFactory.newClearPanel(new GridLayout(0, 2, 2, 2));
        this.contentPanel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        this.showEffects = showEffects;
        
        setLayout(new BorderLayout());
        add(this.contentPanel, BorderLayout.NORTH);
        
        // The 64x64 preferred size makes the tile square by default, and the image is stretched to
        // whatever size the layout gives.
        setPreferredSize(new Dimension(64, 64));
        
        // Runs last so that the image provider and content panel it uses are already set.
        assignCreature(creature);
    }
  
    public GenericCreatureModel accessCreature()
    {
        return this.creature;
    }
    
    protected void updateImage()
    {
    	// The image is looked up by the creature's current image ID each time, so a new ID or a
    	// new creature takes effect after this call.
    	this.creatureImage = this.imageProvider.getCreatureImage(this.creature.getImageID());
    	
		repaint();
    }
    
    public short getImageID()
    {
    	return this.creature.getImageID();
    }
    
    public void assignCreature( GenericCreatureModel aCreature )
    {
        this.creature = aCreature;
        updateImage();
        if(this.showEffects)
            buildEffects();
    }
    
    protected void buildEffects()
    {
        // Empties the grid; validate and repaint then make the removal visible.
        this.contentPanel.removeAll();
        
        validate();
        repaint();
    }
    
    public void assignImageID( short anID )
    {
        // The ID is stored on the creature's template rather than in this panel, and updateImage
        // rereads it from there.
        this.creature.getTemplate().setImageID(anID);
        updateImage();
    }
    
    @Override
	public void paintComponent( Graphics aGraphics )
    {
		Dimension dim = getSize();
		
		int copyWidth = this.creatureImage.getWidth(this);
		int copyHeight = this.creatureImage.getHeight(this);
		
		// The source rectangle is the whole image and the destination is the whole panel, so a
		// 32x32 image on a 64x64 panel is drawn at double scale.
		aGraphics.drawImage(this.creatureImage,
					0, 0, dim.width, dim.height,
					0, 0, copyWidth, copyHeight,
					this);
        
        // paint wounds, etc.
        paintDamage(aGraphics, dim.width, dim.height, (AbstractCreatureInPlay) this.creature, this.app);
        
       	// Swing passes a Graphics2D to paintComponent, and the message painter needs that type.
       	Graphics2D g2 = (Graphics2D) aGraphics;
       	
        // paint UIN if creature IDs are showing
        if (this.app.isCreatureIDShowing())
        {	
           	// The text is painted over the full tile rectangle, with half the panel height as the
           	// last argument, e.g. 32 for a 64-pixel tile.
           	D20LF.FX.paintMessageOverAlpha(g2, Long.toString(this.creature.getUIN()),
					new Rectangle(0, 0, dim.width, dim.height), dim.height / 2);               	
        }
    }
    
    public void addChangeListener(ChangeListener listener)
    {
        if(this.changeListeners==null)
            this.changeListeners = new ArrayList();
        
        this.changeListeners.add(listener);
    }
    
    public void removeChangeListener(ChangeListener listener)
    {
        if(this.changeListeners!=null)
        {
            this.changeListeners.remove(listener);
            // Dropping the empty list keeps the null check as the only no-listener test in add and
            // notify.
            if(this.changeListeners.isEmpty())
                this.changeListeners = null;
        }
    }
    
    public void notifyChangeListeners()
    {
        if(this.changeListeners!=null)
        {
            // One event with this panel as source is shared by all listeners, which are called in
            // registration order.
            ChangeEvent event = new ChangeEvent(this);
            for(Iterator i=this.changeListeners.iterator(); i.hasNext(); )
                ((ChangeListener)i.next()).stateChanged(event);
        }
    }
}
