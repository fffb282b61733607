/*
 * Embeds a JavaFX scene in a Swing component and feeds touch input from the TuioFX library into
 * it. The panel builds a demo scene in which a label, an embedded Swing panel and a circle pane
 * each move, scale and rotate under scroll, zoom and rotate gestures, then attaches a TuioJFX
 * helper to that scene. The nested TuioJFX builds gesture, mapping, target-selection, touch and
 * input-service objects when started and drops most of them when stopped. The panel starts and
 * stops the helper as it is added to and removed from a Swing hierarchy, with all helper work
 * queued onto the JavaFX application thread.
 */
package com.calsatro.lf.gump;

import com.sun.javafx.css.StyleManager;

import java.awt.BorderLayout;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingNode;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.RotateEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tuiofx.Configuration;
import org.tuiofx.TangibleListener;
import org.tuiofx.TuioFX;
import org.tuiofx.internal.base.CoordinatesMapping;
import org.tuiofx.internal.base.GestureHandler;
import org.tuiofx.internal.base.TargetSelection;
import org.tuiofx.internal.base.TouchHandler;
import org.tuiofx.internal.base.TuioInputService;

/**
 * Swing panel displaying a touch-enabled JavaFX scene.
 */
public class TUIOPanel extends JFXPanel {
	
	/**
	 * Touched only inside Platform.runLater tasks, so every read and write happens on the JavaFX
	 * thread in submission order.
	 */
	private TuioJFX tuiofx;
	
	public TUIOPanel() {
        super();
        
        // Calls the library's TuioFX method, not the nested TuioJFX one, so TuioJFX.INITIALIZED is
        // not set here.
        TuioFX.enableJavaFXTouchProperties();


       init();
    }
	
	private Parent createContent() {
	        Pane root = new Pane();
	        root.setPrefSize(1920, 1080);
	        root.setBackground(null);

	        Label label = new Label("Hello TUIOFX");
	        label.setFont(Font.font("Helvetica", FontWeight.BLACK, 150));
	        label.setTextFill(Color.DARKRED);

	        // Zoom factors compound: two zooms of 1.2 take the scale from 1.0 to 1.2 and then to
	        // 1.44. Scroll deltas add to the translation and rotate angles add to the rotation.
	        label.setOnZoom(event -> {
	            label.setScaleX(label.getScaleX() * event.getZoomFactor());
	            label.setScaleY(label.getScaleY() * event.getZoomFactor());
	        });
	        label.setOnScroll(event -> {
	            label.setTranslateX(label.getTranslateX() + event.getDeltaX());
	            label.setTranslateY(label.getTranslateY() + event.getDeltaY());
	        });
	        label.setOnRotate(event -> label.setRotate(label.getRotate() + event.getAngle()));

	        root.getChildren().add(label);
    	
    	
    	
    	
        BorderPane pane = new BorderPane();
        pane.setMinSize(400, 400);
        pane.setStyle("-fx-background-radius: 10;"
                + "-fx-background-color: rgba(0,0,0,0.3);");
        
// Swing Component
        final SwingNode swing = new SwingNode();

        final JPanel jp = new JPanel(new BorderLayout());
        final JLabel jl = new JLabel("Hello Swing!");
        jp.add(jl, BorderLayout.NORTH);
        final JTextField tf = new JTextField();
        jp.add(tf, BorderLayout.CENTER);
        jp.setBackground(java.awt.Color.YELLOW);
        jp.setBorder(BorderFactory.createLineBorder(java.awt.Color.BLUE));
        // Sizes the Swing panel to 500 by 500 for the SwingNode, which is then placed at 600,600
        // and drawn at ten times scale.
        jp.setBounds(0, 0, 500, 500);

        swing.setLayoutX(600);
        swing.setLayoutY(600);
        swing.setContent(jp);
        swing.setScaleX(10);
        swing.setScaleY(10);

        swing.setOnZoom(event -> {
            swing.setScaleX(swing.getScaleX() * event.getZoomFactor());
            swing.setScaleY(swing.getScaleY() * event.getZoomFactor());
        });
        swing.setOnScroll(event -> {
            swing.setTranslateX(swing.getTranslateX() + event.getDeltaX());
            swing.setTranslateY(swing.getTranslateY() + event.getDeltaY());
        });
        swing.setOnRotate(event -> swing.setRotate(swing.getRotate() + event.getAngle()));

        root.getChildren().add(swing);

        Label title = new Label("Circle!");
        title.setFont(Font.font("Helvetica", FontWeight.BLACK, 80));
        title.setTextFill(Color.DARKBLUE);
        pane.getChildren().add(title);

        Circle circle = new Circle();
        circle.setRadius(50);
        pane.getChildren().add(circle);

        pane.setOnZoom(event -> {
            pane.setScaleX(pane.getScaleX() * event.getZoomFactor());
            pane.setScaleY(pane.getScaleY() * event.getZoomFactor());
        });
        pane.setOnScroll(event -> {
            pane.setTranslateX(pane.getTranslateX() + event.getDeltaX());
            pane.setTranslateY(pane.getTranslateY() + event.getDeltaY());
        });
        pane.setOnRotate(event -> pane.setRotate(pane.getRotate() + event.getAngle()));

        root.getChildren().add(pane);

        return root;
    }

    /**
     * Runs on the JavaFX thread; any earlier helper is stopped before its replacement is made, so
     * repeated calls leave one running helper with the debug configuration.
     */
    public void init() {
        Platform.runLater(() -> {
            Scene scene = new Scene(createContent(), Color.TRANSPARENT);
            setScene(scene);
            
            if (tuiofx != null) {
                tuiofx.stop();
            }
            tuiofx = new TuioJFX(scene, Configuration.debug());
            tuiofx.start();
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Platform.runLater(() -> {
            // The start is skipped when the helper already runs, because start throws
            // IllegalStateException in that case; this also restarts a helper that removeNotify
            // stopped.
            if (tuiofx != null && !tuiofx.isStarted) {
                tuiofx.start();
            }
        });
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Queued after the removal; a later addNotify can start the same helper again.
        Platform.runLater(() -> {
            if (tuiofx != null) {
                tuiofx.stop();
            }
        });
    }
    
    public static class TuioJFX {
		/**
		 * Shared by every instance and set only by enableJavaFXTouchProperties; enableMTWidgets
		 * merely warns when it is false.
		 */
		private static boolean INITIALIZED = false;
		private final Configuration config;
	    private TouchHandler touchHandler = null;
	    private GestureHandler gestureHandler = null;
	    private TuioInputService tuioInputService = null;
	    /**
	     * Static, so each new helper reassigns the one logger used by all instances.
	     */
	    private static Logger logger;
	    private Scene scene;
	    private static final String STYLESHEET_TUIOFX = "org/tuiofx/widgets/skin/tuiofx/tuiofx.css";

	    private boolean isStarted = false;

	    private CoordinatesMapping coordinatesMapping;

	    private TargetSelection targetSelection;
	    
	    public static void enableJavaFXTouchProperties() {
	        // register JVM properties
	        final Properties properties = System.getProperties();
	        properties.setProperty("com.sun.javafx.touch", "true");
	        properties.setProperty("com.sun.javafx.multiTouch", "true");
	        properties.setProperty("com.sun.javafx.virtualKeyboard", "none");

	        INITIALIZED = true;
	    }
	    
	    public TuioJFX(Scene scene, Configuration config) {
	        this.scene = scene;
	        this.config = config;
	        initLogger(config);
	    }
	    
	    private void initLogger(Configuration config) {
	        if (config.isDebugModeEnabled()) {
	            // Set before getLogger so the simple logger's default level is in place when the
	            // logger is created.
	            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
	        }

	        logger = LoggerFactory.getLogger(TuioFX.class);
	    }
	    
	    public void start() {
	        // Marks the helper started before building processors; with a null scene it counts as
	        // started but builds nothing, so the listener methods then throw.
	        checkNotStarted();
	        isStarted = true;
	        this.scene = scene;
	        if (scene != null) {
	            createTouchInputProcessors(scene);
	        }
	    }
	    
	    private void disconnectTuioClient() {
	        if (tuioInputService != null) {
	            tuioInputService.disconnectTUIO();
	        }
	    }
	    
	    /**
	     * Built in dependency order: gesture handler and coordinates mapping, then target selection
	     * and touch handler, then the input service that takes the mapping and the touch handler.
	     * Existing instances are kept.
	     */
	    private void createTouchInputProcessors(Scene scene) {
	        if (gestureHandler == null) {
	            gestureHandler = new GestureHandler(config);
	        }
	        if (coordinatesMapping == null) {
	            coordinatesMapping = new CoordinatesMapping();
	        }
	        // targetSelection is rebuilt whenever touchHandler is absent, and stop clears
	        // touchHandler, so a restart makes a new selection for the current scene while the
	        // coordinates mapping, never cleared, is reused.
	        if (touchHandler == null) {
	            targetSelection = new TargetSelection(scene, config);
	        }
	        if (touchHandler == null) {
	            touchHandler = new TouchHandler(gestureHandler, targetSelection, coordinatesMapping, config);
	        }
	        if (tuioInputService == null) {
	            tuioInputService = new TuioInputService(coordinatesMapping, touchHandler, config);
	        }
	    }
	    
	    /**
	     * Leaves coordinatesMapping and targetSelection in place; createTouchInputProcessors
	     * reuses the mapping and replaces the selection.
	     */
	    private void stopInputProcessors() {
	        touchHandler = null;
	        tuioInputService = null;
	        gestureHandler = null;
	    }
	    
	    private void checkNotStarted() {
	        if (isStarted) {
	            throw new IllegalStateException("TUIOFX is already running.");
	        }
	    }
	    
	    /**
	     * Returns the reference so the check can be used inline.
	     */
	    private <T> T checkNotNull(T reference) {
	        if (reference == null) {
	            throw new NullPointerException();
	        }
	        return reference;
	    }

	    private <T> T checkNotNull(T reference, String message) {
	        if (reference == null) {
	            throw new NullPointerException(message);
	        }
	        return reference;
	    }
	    
	    public void enableMTWidgets(boolean enable) {
	        if (!INITIALIZED) {
	            logger.warn("TUIOFX has not been initialized.");
	        }
	        if (enable) {
	            // Modena is set as the base stylesheet and the TUIOFX sheet is added over it;
	            // disabling removes only the TUIOFX sheet.
	            Application.setUserAgentStylesheet("MODENA");
	            StyleManager.getInstance().addUserAgentStylesheet(STYLESHEET_TUIOFX);
	            logger.debug("add user agent: {} ", STYLESHEET_TUIOFX);
	        } else {
	            StyleManager.getInstance().removeUserAgentStylesheet(STYLESHEET_TUIOFX);
	        }
	    }
	    
	    public void addTangibleListener(TangibleListener listener) {
	        // Throws NullPointerException with this message until start has built the input
	        // service, which needs a non-null scene.
	        checkNotNull(tuioInputService, "TUIOFX must be started before adding tangible listeners and scene must be set.");
	        tuioInputService.addTangibleListener(listener);
	    }
	    
	    public void removeTangibleListener(TangibleListener listener) {
	        checkNotNull(tuioInputService, "TUIOFX must start before removing tangible listeners.");
	        tuioInputService.removeTangibleListener(listener);
	    }
	    
	    public void removeAllTangibleListener() {
	        checkNotNull(tuioInputService, "TUIOFX must start before removing tangible listeners.");
	        tuioInputService.removeAllTangibleListener();
	    }
	    
	    public void stop() {
	        disconnectTuioClient();
	        // Guarded because removeAllTangibleListener throws when the service is null, which
	        // lets stop run on a helper that was never started.
	        if (tuioInputService != null) {
	            removeAllTangibleListener();
	        }
	        stopInputProcessors();
	        isStarted = false;
	    }
	    
	    public static void startFullDrag(EventTarget source) {
			// Throws ClassCastException when the target is not a Node.
			Node node = (Node) source;

			dump(node);
			
		}

		private static void dump(Node node) {
			System.out.print(">  ");
			System.out.println(node);

			if (node instanceof Parent) {
				for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
					dump(c);
				}
			}

			// The tag is set after recursing, so children are marked before their parent; every
			// node in the subtree ends up with startFullDrag set to true.
			node.getProperties().put("startFullDrag", "true");
		}
	    

	    
	}
    
	
}
