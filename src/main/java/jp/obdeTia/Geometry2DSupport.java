/*
 * Subclass of GameScene.PhpRequest whose constructor passes null upward.
 */
package jp.obdeTia;

class Geometry2DSupport extends GameScene.PhpRequest
 {
  protected Geometry2DSupport()
   {
    super(null);
   }
 }
