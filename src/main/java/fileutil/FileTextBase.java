/*
 * Empty link in the chain between FileWriteBase and FileTextKt.
 */
package fileutil;

class FileTextBase extends FileWriteBase {

}
