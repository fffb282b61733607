package com.calsatro.d20.dm.console.mapwizard;

import com.calsatro.d20.laf.OKCancelWizard;

import javax.swing.JComponent;

abstract class MapWizardPage implements OKCancelWizard.Page {
   protected final MapWizardWRP _wrp;

   private JComponent content;

   MapWizardPage(MapWizardWRP wiz) {
      _wrp = wiz;
      content = null;
   }

   /**
    * Content is built once, on first use, but activate runs on every call so the page can refresh
    * each time it is shown.
    */
   public final JComponent peekContent() {
      if (null == content)
         content = buildContent();

      activate();

      return content;
   }

   /**
    * @return the content to render, or <code>null</code> if content needs to be rebuilt.
    */
   protected abstract JComponent buildContent();

   protected abstract void activate();
}
