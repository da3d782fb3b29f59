/*
 * Callback fired on the first running program when a later start of it announces itself.
 */
package ocr;

public interface ApplicationInstanceListener
{
  void newInstanceCreated();
}
