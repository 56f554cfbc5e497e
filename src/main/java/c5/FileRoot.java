package c5;

/**
 * Root of the file helper chain; declares no members.
 */
class FileRoot {

}
