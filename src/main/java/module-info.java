/**
 * Exports the pickerfx packages and opens the main one to reflection. Modules that read this one
 * also read javafx.controls.
 */
module com.dlsc.pickerfx {
    requires transitive javafx.controls;
    exports com.dlsc.pickerfx;
    exports com.dlsc.pickerfx.skins;
    opens com.dlsc.pickerfx;
}
