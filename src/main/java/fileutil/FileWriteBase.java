/*
 * Empty link in the chain between FileWriteUtil and FileTextBase.
 */
package fileutil;

class FileWriteBase extends FileWriteUtil {

}
