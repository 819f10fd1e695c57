/*
 * Base type for deferred steps that subclasses carry out when run is called.
 */
package sav.session;

import java.io.IOException;

abstract class Action {
	abstract void run() throws IOException;
}
