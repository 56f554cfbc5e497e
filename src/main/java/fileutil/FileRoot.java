/*
 * Empty class at the root of the chain that FileWriteUtil extends.
 */
package fileutil;

class FileRoot {

}
