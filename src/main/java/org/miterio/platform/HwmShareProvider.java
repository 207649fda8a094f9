package org.miterio.platform;

import androidx.core.content.FileProvider;

/** FileProvider used to grant URI access to shared result images and update packages. */
public final class HwmShareProvider extends FileProvider {}
