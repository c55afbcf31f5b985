/** Real (native) graphics under Robolectric: the app shows downloaded icons and avatars from files. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.peltavan.mhome;

import org.robolectric.annotation.GraphicsMode;
