// Stand-in for the Bluetooth LE plugin's notification payload (used only as a type).
package model;

public class Payload {
}
