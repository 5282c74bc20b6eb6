package app.cytelin.com.bluedanble;

import java.util.Scanner;

/**
 * Reads four integers from stdin: target x, target y, current x, current y.
 */
class Player {

    /*
     * Reads a target position and a current position, then endlessly prints the
     * direction (N/S and/or W/E) that moves the current position towards the target.
     */
    public static void main(String args[] ) {
        Scanner in = new Scanner(System.in);
        int batmanX = in.nextInt();
        int batmanY = in.nextInt();
        int batPosX = in.nextInt();
        int batPosY = in.nextInt();

        // Never terminates.
        while (true) {
            String xStr = "";
            String yStr = "";
            if (batPosX > batmanX) {
                xStr = "W";
                --batPosX;
            } else if (batPosX < batmanX) {
                xStr = "E";
                ++batPosX;
            }
            if (batPosY < batmanY) {
                yStr = "S";
                ++batPosY;
            } else if (batPosY > batmanY) {
                yStr = "N";
                --batPosY;
            }
            // y comes before x. For example, target (5,5) from (3,2) prints "SE", "SE", "S", then
            // empty lines.
            System.out.println(yStr + xStr);
        }
    }
}
