package com.dalnodor.webapi;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * This class provides access to the browser environment.
 *
 */
public abstract class WebAPI {

	
	@FunctionalInterface
	public static interface FileSelectedListener {
		/**
		 * Callback type held by onFileSelectedProperty.
		 */
		public void handle(String filename);
	}
	
	/**
	 * The concrete getters and setters below only delegate to the abstract properties, so
	 * subclasses supply the properties, uploadFile and supportedExtensions.
	 */
	public abstract static class FileUploader {
		/**
		 * Property of the final File
		 */
		public abstract ReadOnlyObjectProperty<File> uploadedFileProperty();
		/**
		 * Property of the filename that was selected by user
		 */
		public abstract ReadOnlyStringProperty selectedFileProperty();
		/**
		 * Property of the filesize in bytes that was selected
		 */
		public abstract ReadOnlyIntegerProperty selectedFileSizeProperty();
		/**
		 * Should the user be able to select a file by dropping it?
		 */
		public abstract BooleanProperty selectFileOnDropProperty();
		/**
		 * Should the user be able to select a file by clicking?
		 */
		public abstract BooleanProperty selectFileOnClickProperty();
		
		/**
		 * Read through getProgress.
		 */
		public abstract ReadOnlyDoubleProperty progressProperty();
		/**
		 * TRUE if a file is dragged over.
		 */
		public abstract ReadOnlyBooleanProperty fileDragOverProperty();
		
		/**
		 * Upload the file.
		 * Asks for the file if it hasnt been selected before.
		 * Upload progress gets shown.
		 */
		public abstract void uploadFile();
	
		/**
		 * Functional listener that gets called when a file has been selected. 
		 */
		public abstract ObjectProperty<FileSelectedListener> onFileSelectedProperty();
		
		/**
		 * Property of the final File
		 */
		public File getUploadedFile(){
			return uploadedFileProperty().getValue();
		}
		
		/**
		 * Property of the filename that was selected by user
		 */
		public String getSelectedFile(){
			return selectedFileProperty().getValue();
		}

		/**
		 * Property of the filesize in bytes that was selected
		 * @return Size of the file in bytes
		 */
		public int getSelectedFileSize(){
			// Unboxed to int, so sizes above Integer.MAX_VALUE bytes (about 2 GiB) cannot be
			// reported.
			return selectedFileSizeProperty().getValue();
		}

		/**
		 * Should the user be able to select a file by clicking on the Node?
		 * @param selectFileOnClick
		 */
		public void setSelectFileOnClick(Boolean selectFileOnClick) {
			selectFileOnClickProperty().setValue(selectFileOnClick);
		}
		
		/**
		 * Should the user be able to select a file by clicking on the Node?
		 * @return Should the user be able to select a file on Click
		 */
		public boolean getSelectFileOnClick() {
			return selectFileOnClickProperty().getValue();
		}
		
		/**
		 * Should the user be able to select a file by dropping a file on the node?
		 * @param selectFileOnDrop 
		 */
		public void setSelectFileOnDrop(Boolean selectFileOnDrop) {
			selectFileOnDropProperty().setValue(selectFileOnDrop);
		}

		/**
		 * Should the user be able to select a file by dropping a file on the node?
		 * @return Should the user be able to select a file on Drop
		 */
		public boolean getSelectFileOnDrop() {
			return selectFileOnDropProperty().getValue();
		}
		
		/**
		 * Get the progress of uploading a file
		 * @return progress of uploading a file
		 */
		public double getProgress() {
			return progressProperty().getValue();
		}

		/**
		 * Get should show the specific drop image when a file is draged over.
		 * @return TRUE if a file is dragged over the node and the file should get selected on drop
		 */
		public boolean getFileDragOver() {
			return fileDragOverProperty().getValue();
		}
		
		/**
		 * Get the Functional listener that gets called when a file has been selected.
		 */
		public FileSelectedListener getOnFileSelected() {
			return onFileSelectedProperty().getValue();
		}
		/**
		 * Set the Functional listener that gets called when a file has been selected.
		 * @param onFileSelected
		 */
		public void setOnFileSelected(FileSelectedListener onFileSelected) {
			onFileSelectedProperty().setValue(onFileSelected);
		}
		
		/**
		 * Types of files that is supposed to be supported. 
		 * If empty all extensions are supported.
		 */
		public abstract ObservableList<String> supportedExtensions();

	}
	
	
	
	
    /**
     * 
     * Indicates, if the currently running application is loaded in the JPro browser
     * environment or on the Desktop.
     * 
     */
    public static boolean isBrowser() {
    	// True only after setWebAPIImpl has been given a non-null class; until then every
    	// getWebAPI lookup throws.
    	return (webAPIImplClass != null);
    }


    /**
     * Null means desktop mode. setWebAPIImpl(null) switches back to it.
     */
    private static Class<?> webAPIImplClass = null;
    
    
    /**
     * If running in the browser, please return the value of getWebAPI(Window window) with the
     * provided WindowInstance.
     */
    public static WebAPI getWebAPI(Window w) throws RuntimeException {
        // On the desktop there is no implementation to look up, so this always fails there.
        if(!isBrowser()) throw new RuntimeException("createWebAPI is not implemented on this Platform!");
        try {
        	// The implementation class must declare a public static getWebAPI(Window) that returns
        	// a WebAPI, because it is invoked with a null target.
        	Method m = webAPIImplClass.getMethod("getWebAPI", Window.class);
        	return (WebAPI) m.invoke(null, w);
        } catch(ReflectiveOperationException ex) {
        	throw new RuntimeException("Unable to create the WebAPI!", ex);
        }
    }
    
    
    
    /**
     * Get the WebAPI instance attached to this JavaFX Scene. This is possible
     * if this Scene is already part of a showing Window/Stage.
     * 
     * @param scene Scene 
     * @return WebAPI instance of the Window/Stage this Scene is attached to.
     * @exception RuntimeException will be thrown if the provided Scene does not have a window/stage yet.
     */
    public static WebAPI getWebAPI(Scene scene) throws RuntimeException {
    	// The scene must be non-null and already placed in a window; otherwise there is nothing to
    	// resolve.
    	if(scene.getWindow() == null) {
    		throw new RuntimeException("getWebAPI: The window of the provided scene is null!");
    	}
    	return getWebAPI(scene.getWindow());
    }
    
    
    
    /**
     * Get the WebAPI instance for the provided node. The WebAPIConsumer will be called
     * as soon as the node is attached to a Scene.
     * 
     * @param node From this Node we retrieve the Scene
     * @param consumer
     */
    public static void getWebAPI(Node node, WebAPIConsumer consumer) {
    	// One-element array so the lambda can remove itself: a lambda cannot refer to the variable
    	// it is being assigned to.
    	@SuppressWarnings({ "unchecked", "rawtypes" })
    	ChangeListener<Scene>[] listeners = new ChangeListener[1];
    	listeners[0] = (value, oldScene, newScene) -> {
			// Null transitions are ignored. A node that is already in a scene is served at once
			// (see below), any other as soon as it gets a scene.
			if(newScene != null) {
				// Removed before consume, so the consumer runs at most once even if it or the
				// lookup throws.
				node.sceneProperty().removeListener(listeners[0]);
				// Throws from inside the listener if the new scene has no window yet.
				consumer.consume(getWebAPI(newScene));
			}
		};
		node.sceneProperty().addListener(listeners[0]);
		listeners[0].changed(node.sceneProperty(), null, node.getScene());
    }
   
    
    /**
     * Sets the implementation class of WebAPI that is looked up by reflection.
     * 
     */
    public static void setWebAPIImpl(Class<?> cls) {
        // Static and global: affects every later isBrowser and getWebAPI call in this class
        // loader.
        webAPIImplClass = cls;
    }

    
    
    /**
     * 
     * Get the server's URL (or the base URL of the application on the Desktop, by
     * convention this URL ends with a "/").
     * 
     */
    public abstract String getServerName();


    /**
     * 
     * Creates, replaces or removes values in the cookie. If the value is null, the
     * cookie will be removed.
     * 
     */
    public abstract void setCookie(String key, String value);

    public abstract void deleteCookie(String key);

    /**
     * 
     * Get an observable map object for reading and writing JavaScript cookies.
     * 
     */
    public abstract ObservableMap<String,String> getCookies();

    /**
     * 
     * Returns cookies from websocket request.
     */
    public abstract Map<String,String> getWebsocketCookies();
    
    
    
    /**
     * 
     * Returns TRUE if application runs on a browser on a mobile device.
     * 
     */
    public abstract boolean isMobile();
    
    
    /**
     * Get the language of the user's browser. First tries to get the user
     * preferred language. It tries to do this by requesting the
     * NavigatorLanguage.language property. Then checks for a
     * NavigatorLanguage.languages array, and looks up the first language there.
     * It's the first language in the array, that is most preffered by the user.
     * 
     * @return Language of the user's browser. If NavigatorLanguage information
     *         is not available, it returns an empty string.
     */
    public abstract String getLanguage();
    

    /**
     * Get all languages of the user's browser.
     * Returns the NavigatorLanguage.language property. 
     * 
     * @return Languages of the user's browser as an array. If NavigatorLanguage
     *         information is not available, it returns an empty array.
     */
    public abstract List<String> getLanguages();
    
    
    
    /**
     * creates a map of all query parameter passed in the url
     * @return Map with all included key value pairs
     */
    public Map<String, String> getURLQueryParams() {
    	// Parses the query of the full server URL. An invalid URI makes URI.create throw
    	// IllegalArgumentException.
    	String url = getServerName();
    	Map<String, String> query_pairs = new HashMap<String, String>();
    	URI uri = URI.create(url);
    	// No query part yields an empty map, never null.
    	if(uri.getQuery() == null) {
    		return query_pairs;
    	}
    	// The raw form is split first and each key and value decoded after, so an escaped '&' or
    	// '=' stays in its value.
    	String query = uri.getRawQuery();
    	// Example: "a=1&b&c=x=y" gives {a=1, b="", c="x=y"}. A later duplicate key overwrites an
    	// earlier one.
    	String[] pairs = query.split("&");
    	for (String pair : pairs) {
    		if(pair != null) {
	    		// An empty pair such as the middle of "a=1&&b" yields key "" with value "".
	    		String[] keyval = pair.split("=", 2);
    			if( keyval.length>1)
    				query_pairs.put(decode(keyval[0]), decode(keyval[1]));
    			else
    				query_pairs.put(decode(keyval[0]), "");
    		}
    	}
    	return query_pairs;
    }
    
    // Decodes escapes as URI.getQuery does: a '+' stays a '+'.
    private static String decode(String raw) {
    	return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
    
    
   	/**
   	 * Returns the iframe headers of the initial websocket request of client
   	 * @return http headers of client initial request
   	 */
   	public abstract Map<String, List<String>> getHeaders();
     
    
    /**
     * 
     * Get the size of the Browser window.
     * 
     */
    public abstract Rectangle2D getBrowserSize();

    public abstract int getInstanceID();
    
    public abstract String getServer();

    public abstract void addInstanceCloseListener(InstanceCloseListener l);

    public abstract void removeInstanceCloseListener(InstanceCloseListener l);

    
    
    /**
     * Loads an https:// or local JavaScript file right away. Only loads each
     * file once, even if method is called multiple times, or for multiple users.
     */
    public abstract void loadJSFile(URL url);
    
    /**
     * 
     * Executes given JavaScript code in browser.
     * 
     */
     public abstract void executeScript(String script);
     
     /**
     * @param script The JavaScript String that should be executed
     * @throws Exception Potentially any Exception
     * @return String
     */
     public abstract String executeScriptWithReturn(String script) throws Exception;
     
     /**
     * @param script The JavaScript String that should be executed
     * @param resultListener Callback ScriptResultListener
     */
     public abstract void executeScriptWithListener(String script, ScriptResultListener resultListener);

    /**
     * @param uri URI to define Mime Type and Uri reference
     * @return The accessible URI
     */
     public abstract String createPublicFile(URL uri);

    /**
     * If clicking on the link starts with "res://", the called endpoint in JPro
     * needs a Resource Handler. This way you can register a handler with the
     * name prefixed by "res://" and return bytes with your desired mime type.
     */
     public abstract void downloadURL(URL url);

     /**
     * Registers a resource name, that can be used to easily download a
     * resource.
     *
     * @see #downloadURL(URL) 
     */
     public abstract void downloadResource(String resname);

     
     /**
      * Opens the URL on the user's computer.
      * It will simply execute an href link with target=_blank, so that the local OS can open the URL.
      */
     public abstract void openLocalURL(URL uri);
     

     
     /**
      * Registers a resource name, that can be used to easily show a
      * resource.
      */
      public abstract void openLocalResource(String resname);
     
     
     
    /**
     * 
     * Makes a Java bean accessible in JavaScript. If the property is changed,
     * the value will be updated.
     * 
     */
    public abstract void registerValue(String name, Node node);

    /**
     * JavaScript will access the variable effective immediately, no binding
     * established later on.
     */
    public abstract void registerValue(String name, String val);
    

    /**
     * 
     * Instead of using WebAPI.setOnAction(), you can run a callback from JavaScript.
     * Should be used inside JavaScript on mouseover: o = { callback: "WebAPI.callback('myjscallback')" };
     * 
     */
    public abstract void registerJavaFunction(String name, WebCallback callback);    
    
    
    /**
     * Set size of scene root according to dimension of JavaScript window.
     * 
     */
    public abstract void layoutRoot(Scene scene);

    
    /**
     * Set size of scene root according to dimension of JavaScript window.
     * @deprecated
     */
    @Deprecated
    public abstract void requestLayout(Scene scene);


    /**
     * 
     * Instructs the browser to open the specified URL.
     * Behaves as a standard html link (will open in a popup or in a new tab depending on 
     * the setting of the link and browser).
     */
    public abstract void openURL(String url);
    
    
    
    
    /**
     * Will try to open the given URL as a new TAB in the current browser window.
     * Might force a popup and open a new browser tab instead.
     */
    public abstract void openURLAsTab(String url);
    
    
    
    
    /**
     * Will show the given URL in a popup windows.
     * Browser might decide to open a tab instead and block popups.
     */
    public abstract void openURLAsPopup(String url);
    


    /**
     * Will open the stage in a new tab. The stage will be closed and the scene will move to the new tab automatically.
     * Might open a new popup instead, if not allowed to open a new tab.
     * 
     * 
     * @param stage The stage to open in a new tab. must not be the primary stage
     * @throws IllegalStateException if stage is the primary stage
     */
    public abstract void openStageAsTab(Stage stage) throws IllegalStateException;
    
    
    
    /**
     * Will open the stage in a popup window. You can get the size of the popup window via stage.getWidth() and stage.getHeight().
     * @param stage The stage to open in a new tab. must not be the primary stage
     * @throws IllegalStateException ie if stage is the primary stage
     */
    public abstract void openStageAsPopup(Stage stage) throws IllegalStateException;



    /**
     * Runs the given runnable after the next animation frame was executed and the next applyCss() of all nodes was run.
     */
    public void runAfterUpdate(Runnable run) {};

    
    /**
     * Create a new FileUploader.
     * @param node Node used as drop-target
     * @return FileUploader
     */
    public abstract FileUploader makeFileUploadNode(Node node);
    
    /**
     * @param image Reference to the Image that should be saved losslessly. This function should be called before the image gets a parent.
     * @param cumulative False means, that the losslessness is only set for this exact image. True says that it should affect all images that have the same source.
     */
    public abstract void setLossless(Image image, boolean cumulative);
    
}
