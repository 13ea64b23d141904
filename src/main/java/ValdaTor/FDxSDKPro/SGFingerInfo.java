/*
 * A parameter type with no members, passed to JSGFPLib.CreateTemplate.
 */
package ValdaTor.FDxSDKPro;

public class SGFingerInfo {
}
