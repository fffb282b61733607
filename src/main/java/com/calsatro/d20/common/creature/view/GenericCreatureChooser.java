/*
 * Shows in-play creatures in a tree with one node per team, teams ordered by team number. On OK,
 * the selected paths become an ordered list of chosen creatures with no duplicates, plus a list of
 * every creature left unselected. Selecting a team node selects all of its members. Single or
 * unlimited selection is fixed at construction, and an empty selection is rejected unless
 * setMustSelectSomething(false) was called. Triggering any node clicks the OK button, and the
 * getters return results only after OK has been accepted.
 */
package com.calsatro.d20.common.creature.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.d20.common.util.ImageProvider;
import com.lorbenix.common.control.exception.VerificationException;
import com.lorbenix.jadvanced.graphics.IconFactory;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;
import com.lorbenix.jadvanced.tree.JAdvTreeAdapter;
import com.lorbenix.jadvanced.tree.JAdvTreeCellRenderer;
import com.lorbenix.jadvanced.tree.JAdvTreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class GenericCreatureChooser extends D20OKCancelReadyPanel
{
    private final ImageProvider imageProvider;
    private final int maxSelection;
    private boolean mustSelectSomething;
    private final boolean showUIN;
    
    private JTree tree;
    
    /**
     * Both lists stay null until recognizePressedOK accepts a selection and fills them.
     */
    private ArrayList chosenCreatures;
    private ArrayList strayCreatures;
    
    public GenericCreatureChooser( AbstractApp app, List creatures, boolean multiselectOK, boolean showUIN )
    {
        this.imageProvider = app.accessImageProvider();
        // Single mode allows exactly one selected path; multi mode has no practical limit.
        this.maxSelection = multiselectOK?Integer.MAX_VALUE:1;
        this.showUIN = showUIN;
        this.chosenCreatures = null;
        this.strayCreatures = null;
        this.mustSelectSomething = true;
        
        setLayout(new BorderLayout());
        add(this.buildContent(creatures), BorderLayout.CENTER);
        
        setResizable(true);
    }

    public void setMustSelectSomething( boolean mustSelectSomething )
    {
        this.mustSelectSomething = mustSelectSomething;
    }

    public JTree accessTree()
    {
        return this.tree;
    }
    
    protected JComponent buildContent( List creatures )
    {
        // In single mode the tree keeps its default selection model, and recognizePressedOK
        // enforces the one-path limit.
        this.tree = new JTree(buildTreeModel(creatures));
        this.tree.setCellRenderer(new JAdvTreeCellRenderer());
        new JAdvTreeAdapter(this.tree);
        if(this.maxSelection>1)
            this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        JScrollPane scrollPane = D20LF.Spcl.sPane(this.tree);
        scrollPane.setPreferredSize(new Dimension(180,300));
        return scrollPane;
    }
    
    private TreeModel buildTreeModel( List creatures )
    {
        // group creatures by team
        final Map teams = new HashMap();
        // Creatures are grouped by their template's team byte, keeping input order within each
        // team.
        for(Iterator iC = creatures.iterator(); iC.hasNext();)
        {
            AbstractCreatureInPlay creature = (AbstractCreatureInPlay) iC.next();
            
            Byte team = new Byte(creature.getTemplate().getTeam());
            ArrayList teamMembers = (ArrayList) teams.get(team);
            if(teamMembers==null)
            {
                teamMembers = new ArrayList();
                teams.put(team, teamMembers);
            }
            
            teamMembers.add(creature);
        }
        
        // Sort and prepare teams
        final ArrayList sortedKeys = new ArrayList(teams.keySet());
        // Byte keys sort as signed numbers, e.g. teams 3, -1, 0 become -1, 0, 3, which fixes the
        // order of the team nodes.
        Collections.sort(sortedKeys);
        
        // build nodes
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Creatures");
        for(Iterator iTeam = sortedKeys.iterator(); iTeam.hasNext();)
        {
            Byte team = (Byte)iTeam.next();
            
            TeamNode tNode = new TeamNode(team);
            for(Iterator iC=((ArrayList)teams.get(team)).iterator(); iC.hasNext();)
            {
                AbstractCreatureInPlay creature = (AbstractCreatureInPlay) iC.next();
                tNode.add(new CreatureNode(creature));
            }
            
            root.add(tNode);
        }
        
        return new DefaultTreeModel(root);
    }
    
    @Override
    public String getTitle()
    {
        return this.maxSelection> 1 ?"Select Creature(s)":"Select Creature"; 
    }
    
    @Override
    protected void recognizePressedOK() throws VerificationException
    {    
        TreeSelectionModel sModel = this.tree.getSelectionModel();
        
        TreePath[] selectedPaths = sModel.getSelectionPaths();
        
        // getSelectionPaths gives null when nothing is selected, so null counts as zero paths.
        int selectedPathCount = selectedPaths!=null?selectedPaths.length:0;
        
        if(selectedPathCount==0 && this.mustSelectSomething)
            throw new VerificationException("Select a Creature first");
        
        // The limit counts paths, not creatures, so one selected team node counts as one path
        // however many members it has.
        if(selectedPathCount>this.maxSelection)
            throw new VerificationException("Selection of "+selectedPathCount+" exceeds the limit of "+this.maxSelection);
        
        // The LinkedHashSet keeps first-selection order and drops a creature that is reached
        // through both its team and its own node.
        LinkedHashSet processedChosenCreatures = new LinkedHashSet(selectedPathCount);
        // Holds the CreatureNodes already taken through a selected team.
        HashSet bulkProcessedPaths = new HashSet();
        for(int i=0; i<selectedPathCount; i++)
        {
            TreePath path = selectedPaths[i];
            Object pathAppropriateNode = path.getLastPathComponent();
            if(pathAppropriateNode instanceof TeamNode)
            {
                // just add all found creatures to the processed list, skipping any redundancy
                for(Enumeration e=((TeamNode)pathAppropriateNode).children(); e.hasMoreElements();)
                {
                    CreatureNode cNode = (CreatureNode)e.nextElement();
                    processedChosenCreatures.add(cNode.creature);
                    
                    bulkProcessedPaths.add(cNode);
                }
            }
            else if(pathAppropriateNode instanceof CreatureNode)
            {
                // Ignore if parent path was already added
                if(!bulkProcessedPaths.contains(pathAppropriateNode))
                    processedChosenCreatures.add(((CreatureNode)pathAppropriateNode).creature);
            }
            else
                throw new IllegalStateException("Unexpected node: "+pathAppropriateNode.getClass().getName());
        }
        // Copied in selection order, e.g. selecting team 0 (A, B) and then B yields [A, B].
        this.chosenCreatures = new ArrayList(processedChosenCreatures);
        collectStrays(processedChosenCreatures);
    }

    /**
     * Walks every team's children in tree order and keeps each creature that is not in the chosen
     * set, so chosen and stray creatures together cover the whole tree.
     */
    private void collectStrays( Set chosenCreatures )
    {
        this.strayCreatures = new ArrayList();
        
        TreeModel model = this.tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        
        Enumeration teamE = root.children();
        
        while(teamE.hasMoreElements())
        {
            // The root's children are the TeamNodes added by buildTreeModel, so the cast to
            // LocalNode holds.
            LocalNode teamNode = (LocalNode) teamE.nextElement();
            Enumeration creatureE = teamNode.children();
            while(creatureE.hasMoreElements())
            {
                CreatureNode creatureNode = (CreatureNode) creatureE.nextElement();
                
                AbstractCreatureInPlay creature = creatureNode.creature;
                if(!chosenCreatures.contains(creature))
                    this.strayCreatures.add(creature);
            }
        }
    }
    
    public AbstractCreatureInPlay getChosenCreature()
    {
        // Needs an accepted OK with a non-empty selection first; otherwise the list is null or
        // empty and this throws.
        return (AbstractCreatureInPlay) this.chosenCreatures.get(0);
    }

    public ArrayList getChosenCreatures()
    {
        return this.chosenCreatures;
    }

    public ArrayList getStrayCreatures()
    {
        return this.strayCreatures;
    }
    
    protected class TeamNode extends LocalNode
    {
        private final byte team;
        
        private TeamNode( byte team )
        {
            super(D20LF.Team.name(team));
            
            // A 16x16 swatch filled with the team's colour serves as both the open and the closed
            // icon.
            ImageIcon icon = new ImageIcon(JAdvImageFactory.newFilled(16, 16, D20LF.Team.color(team)));
            setIcon_Closed(icon);
            setIcon_Open(icon);
            
            this.team = team;
        }
    }

    protected class CreatureNode extends LocalNode
    {
        private final AbstractCreatureInPlay creature;
        
        private CreatureNode( AbstractCreatureInPlay creature )
        {
            // The label is the creature's name, with the UIN in parentheses when showUIN is set,
            // e.g. "Orc (42)".
            super(creature.getName()+(showUIN?" ("+creature.getUIN()+")":""));
            
            // The leaf icon is the creature's image scaled to 32x32.
            setIcon_Leaf(IconFactory.newImageIcon(imageProvider.getCreatureImage(creature.getTemplate().getImageID()), new Dimension(32,32), GenericCreatureChooser.this));
            
            this.creature = creature;
        }
    }
    
    public abstract class LocalNode extends JAdvTreeNode 
    {    	
    	protected LocalNode( Object userObject )
    	{
    		super(userObject);
    	}
    	
    	@Override
		public void recognizeTrigger()
    	{
    		JButton buttonOK = GenericCreatureChooser.this.getButtonOK();
			if(null!=buttonOK)
    			buttonOK.doClick();
    	}
    }
}
