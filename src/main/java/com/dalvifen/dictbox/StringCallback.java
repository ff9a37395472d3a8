/*
 * Callback interface with a single method that receives one String.
 */
package com.dalvifen.dictbox;

public interface StringCallback {
  void  onTextSelected(String str);
}
