// Stand-in for Capacitor's official Filesystem plugin (its download callbacks are DeferredArgumentAction kinds 16 and 17).
package com.capacitorjs.plugins.filesystem;

import com.getcapacitor.Plugin;

public class FilesystemPlugin extends Plugin {
    public Object legacyImplementation;
}
