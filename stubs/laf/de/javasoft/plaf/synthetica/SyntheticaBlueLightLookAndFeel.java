// Stand-in for the commercial look and feel that launchNewCopy (eye.page.museum.vis) names with -Dswing.defaultlaf
// (not served): the plain Metal look under the same class name.
package de.javasoft.plaf.synthetica;

import javax.swing.plaf.metal.MetalLookAndFeel;

/** The Metal look and feel under the name the client's launcher asks for. */
public class SyntheticaBlueLightLookAndFeel extends MetalLookAndFeel {
}
