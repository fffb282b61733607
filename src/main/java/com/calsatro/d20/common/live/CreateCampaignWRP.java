/*
 * Dialog panel that collects a campaign name and an optional template, then builds the campaign
 * folder on a background thread. While the panel is built, LoadTemplatesLogic fills the template
 * combo from the subdirectories of res/campaignTemplates and enables OK once loading has finished
 * or failed. Pressing OK checks the name and rejects one whose encoded folder already exists.
 * Otherwise it passes the folder to CreateCampaignLogic, which creates the directory skeleton and
 * version file, copies any chosen template over it, and stores a CampaignBootstrap_DM that
 * peekCampaign returns. Both workers report progress on the shared BlockerView.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.FileLibrary;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.MinPause;
import com.calsatro.lf.SwingSafe;
import com.calsatro.lf.win.MGOKCancelReadyPanel;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

@SuppressWarnings({"unused"})
final class CreateCampaignWRP extends MGOKCancelReadyPanel {
    private JTextField nameField;
    // Holds "<None>" followed by the decoded template folder names once LoadTemplatesLogic
    // finishes, and stays empty if loading fails.
    private JComboBox systemCombo;

    // Wraps the form and is shared by both background workers; it must be assigned before
    // LoadTemplatesLogic is constructed, because that constructor passes it on.
    private BlockerView blocker;

    // Stays null until CreateCampaignLogic succeeds, and it is written from the worker thread.
    private CampaignBootstrap_DM campaign = null;

    CreateCampaignWRP() {
        setOpaque(false);
        setLayout(new BorderLayout());
        add(buildContent());

        setBackground(Color.BLACK);

        // nameField is non-null here only because buildContent has already run.
        setInitialFocusComponent(nameField);
        setHovering(true);
    }

    // Returns null until a campaign has been created successfully, including after a failed
    // attempt.
    CampaignBootstrap_DM peekCampaign() {
        return campaign;
    }

    private JComponent buildContent() {
        nameField = D20LF.T.field("", 20, 20);
        systemCombo = D20LF.Spcl.combo();

        JComponent pnl = D20LF.Pnl.labeled(LivePanel_Abstract.buildContent_Tints(new String[]{"Campaign Name", "System"}, 20),
                new JComponent[]{nameField, systemCombo},
                0);

        // OK stays disabled until LoadTemplatesLogic finishes, so no selection is read from a
        // combo that is still being filled.
        setEnabled_OK(false);

        pnl.setBorder(D20LF.Brdr.padded(8));

        this.blocker = new BlockerView(pnl);

        // Its thread starts in the constructor, before this panel has even been added to its
        // parent.
        new LoadTemplatesLogic();

        return this.blocker;
    }

    // A relative path, resolved against the process working directory.
    private static File templatesFolder() {
        return new File("res/campaignTemplates");
    }

    @Override
    protected Component buildEnhancedWindowContent() {
        Component content = super.buildEnhancedWindowContent();
        content.setName("PopupDialog");
        return content;
    }

    @Override
    public String getTitle() {
        return "Create Campaign";
    }

    @Override
    protected void recognizePressedOK() throws Exception {
        String name = readCampaignName();
        String filename = FileLibrary.encodeIllegalCharacters(name);

        // The existence check uses the encoded name, so two names that encode to the same folder
        // count as duplicates.
        File campaignCandidate = new File(LivePanel_ManageCampaigns.defineCampaignFolder(), filename);
        if (campaignCandidate.exists()) {
            this.nameField.requestFocus();
            D20LF.Dlg.showError(CreateCampaignWRP.this, "The Campaign: " + name + " already exists. Please choose a different name.");
        } else {
            // Both buttons stay disabled while the worker runs, and the worker re-enables them
            // only when the directory or skeleton step fails.
            setEnabled_OK(false);
            setEnabled_Cancel(false);

            new CreateCampaignLogic(campaignCandidate);
        }

        // Called on every path, including the duplicate-name error; only a successful
        // CreateCampaignLogic.work calls resumeOKRecognition.
        haltOKRecognition();
    }

    // Trims before checking, so a name made only of spaces is rejected; the exception carries the
    // message shown to the user.
    private String readCampaignName() throws UserVisibleException {
        String name = this.nameField.getText().trim();
        if (name.isEmpty()) {
            this.nameField.requestFocus();
            throw new UserVisibleException("Please enter a name for your Campaign");
        }
        return name;
    }

    private String selectedTemplateName() {
        // Index 0 is the "<None>" entry that the loader adds first; -1 means loading failed and
        // the combo is empty.
        if (this.systemCombo.getSelectedIndex() <= 0)
            return null;
        return this.systemCombo.getSelectedItem().toString();
    }

    private class CreateCampaignLogic extends BlockerControl {
        private final File campaignFolder;

        private CreateCampaignLogic(File campaignFolder) {
            super(CreateCampaignLogic.class.getName(), "Creating Campaign...", blocker, false);
            this.campaignFolder = campaignFolder;
            startThread();
        }

        @Override
        protected void work() {
            MinPause mp = MinPause.quick();
            try {
                ensureDirectory(this.campaignFolder);
            } catch (Exception e) {
                D20LF.Dlg.showError(CreateCampaignWRP.this, new UserVisibleException("Failed to create Campaign directory: " + this.campaignFolder.getAbsolutePath(), e));
                setEnabled_OK(true);
                setEnabled_Cancel(true);
                return;
            }

            // On failure the whole folder is deleted, so a half-built campaign does not make a
            // retry with the same name fail the exists check in recognizePressedOK.
            try {
                createResFiles();
                writeVersionFile();
            } catch (Exception e) {
                D20LF.Dlg.showError(CreateCampaignWRP.this, new UserVisibleException("Failed to populate Campaign directory: " + this.campaignFolder.getAbsolutePath(), e));
                if (!FileLibrary.deleteEntireTree(this.campaignFolder))
                    LoggingManager.severe(CreateCampaignLogic.class, "Failed to delete: " + this.campaignFolder.getAbsolutePath());
                setEnabled_OK(true);
                setEnabled_Cancel(true);
                return;
            }

            mp.conclude();

            // The template is copied after the skeleton exists, and a copy failure only shows an
            // error, so the campaign is still created from the skeleton.
            String templateName = selectedTemplateName();

            if (null != templateName) {
                copyTemplate(templateName);
            }

            // Set before resumeOKRecognition so that peekCampaign already returns it when OK
            // proceeds.
            CreateCampaignWRP.this.campaign = new CampaignBootstrap_DM(this.campaignFolder);
            resumeOKRecognition();
        }

        private void copyTemplate(String templateName) {
            MinPause mp = MinPause.quick();
            blocker.updateMessage("Copying Campaign Template...");
            // Template names were decoded when they were listed, so encoding them again gives the
            // folder name on disk.
            String dirOfTemplate = FileLibrary.encodeIllegalCharacters(templateName);

            File templateDir = new File(templatesFolder(), dirOfTemplate);
            try {
                FileLibrary.copyDirectory(templateDir, this.campaignFolder, true);
                mp.conclude();
            } catch (Exception e) {
                // Any partly copied template files stay in the campaign folder.
                D20LF.Dlg.showError(CreateCampaignWRP.this, "There was a problem copying the Template", e);
            }
        }

        private void createResFiles() throws IOException {
            createMissingResFiles(this.campaignFolder);
        }

        private void writeVersionFile() throws IOException {
            File storedFolder = new File(this.campaignFolder, "stored");
            ensureDirectory(storedFolder);

            File versionFile = new File(storedFolder, "version.dat");
            // getBytes() with no charset uses the platform default encoding.
            byte[] data = D20.VERSION.getBytes();
            FileLibrary.writeDataToFile(data, versionFile);
        }
    }

    // Passing a child path makes ensurePathExists create the directory itself.
    private static void ensureDirectory(File dirAbsolute) throws IOException {
        FileLibrary.ensurePathExists(new File(dirAbsolute, "touch"));
    }

    // Leaves an existing file untouched and creates an empty one otherwise; if a directory or
    // other non-file already sits at that path, createNewFile returns false and this throws.
    private static void ensureFile(File dirAbsolute, String localName) throws IOException {
        File file = new File(dirAbsolute, localName);

        if (file.isFile())
            return;

        if (!file.createNewFile())
            throw new IOException("Failed to create file: " + file.getAbsolutePath());
    }

    // Every step skips what already exists, so this can run on an existing campaign folder and add
    // only what is missing. It builds res with CTR, FLR, ITEM and ManuallySpecified, and the last
    // of these holds seven empty placeholder files.
    static void createMissingResFiles(File campaignFolder) throws IOException {
        File resFolder = new File(campaignFolder, "res");

        ensureDirectory(resFolder);
        ensureDirectory(new File(resFolder, "CTR"));
        ensureDirectory(new File(resFolder, "FLR"));
        ensureDirectory(new File(resFolder, "ITEM"));

        File manuallySpecifiedFolder = new File(resFolder, "ManuallySpecified");
        ensureDirectory(manuallySpecifiedFolder);
        ensureFile(manuallySpecifiedFolder, "skills.txt");
        ensureFile(manuallySpecifiedFolder, "classes.txt");
        ensureFile(manuallySpecifiedFolder, "feats.txt");
        ensureFile(manuallySpecifiedFolder, "spells.txt");
        ensureFile(manuallySpecifiedFolder, "stats.zip");
        ensureFile(manuallySpecifiedFolder, "status.zip");
        ensureFile(manuallySpecifiedFolder, "markers.zip");
    }

    private class LoadTemplatesLogic extends BlockerControl {
        LoadTemplatesLogic() {
            super(LoadTemplatesLogic.class, "Loading Templates...", blocker);
            startThread();
        }

        @Override
        protected void work() {
            try {
                List<File> templates = FileLibrary.getDirectorySubdirectories(templatesFolder());

                final List<String> choices = new ArrayList<>();
                // Must stay first, because selectedTemplateName treats index 0 as no template.
                choices.add("<None>");
                for (File template : templates) {
                    String filename = template.getName();
                    String decodedName = FileLibrary.decodeIllegalCharacters(filename);
                    choices.add(decodedName);
                }

                // The list is built on the worker thread, and only the model swap runs on the
                // event thread.
                SwingSafe.runLater(new SafeRunnable("LoadTemplatesLogic.work") {
                    @Override
                    protected void safeRun() {
                        systemCombo.setModel(new DefaultComboBoxModel<>(choices.toArray()));
                    }
                });
            } catch (Exception e) {
                // On failure the combo keeps its empty model, so selectedTemplateName returns null
                // and no template is copied.
                D20LF.Dlg.showError(CreateCampaignWRP.this, "Failed to load templates");
            }

            // Reached after both success and a caught failure, so a campaign can still be created
            // without a template.
            setEnabled_OK(true);
        }
    }
}
