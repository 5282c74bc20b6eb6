/*
 * Three-way origin tag, where UNKNOWN stands beside the two named origins.
 */
package app.cytelin.com.bluedanble.datatypes;

/**
 * Herkunft eines Log-Files: vom Gerät ausgelesen oder online aufgezeichnet.
 */
public enum SourceType
{
    DEVICE,
    ONLINE,
    UNKNOWN
}
