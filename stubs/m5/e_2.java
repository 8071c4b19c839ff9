// Stand-in for the Firebase transport factory type, named only under this obfuscated name.
package m5;

public interface e_2 {
}
