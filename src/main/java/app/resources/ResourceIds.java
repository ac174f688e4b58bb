/*
 * Defines fixed integer identifiers as public static final members of an abstract class that has
 * no methods or instance state: about three hundred int constants followed by int arrays. The int
 * constants are compile-time constants, so javac copies their numbers into each class that reads
 * them, while each array is built once when the class initializes and is then shared by every
 * reader. Many constants repeat the same small number, and several arrays are equal or overlap, so
 * no value or array contents point to a single field. Every non-empty array lists its values in
 * ascending order, with any values below 17000000 ahead of those above 2130000000.
 */
package app.resources;

abstract public class ResourceIds
{
    /**
     * Because these ints are compile-time constants, a class that uses one keeps the number in its
     * own compiled code. After a value here changes, every class that reads it must be recompiled,
     * or it keeps working with the old number.
     */
    static public final int resourceA0 = 20;
    /**
     * Names ending in 3 restart at 0 several times. resourceA3, resourceD3, resourceG3, resourceK3
     * and resourceP3 are all 0, and resourceB3, resourceE3 and resourceH3 are all 1, so a value
     * alone cannot tell which of these names it came from.
     */
    static public final int resourceA3 = 0;
    /**
     * Among names ending in 4, resourceA4 to resourceC4 run 7, 8, 9. resourceH4 then restarts at 0
     * and reaches 7 again at resourceO4, so resourceA4 and resourceO4 hold the same number.
     */
    static public final int resourceA4 = 7;
    /**
     * Names ending in 5 count up by one from 1 here to 10 at resourceJ5, then step by two.
     * resourceK5 is 12 and resourceL5 is 14, so 11 and 13 are not used in that run.
     */
    static public final int resourceA5 = 1;
    /**
     * Names ending in 6 form one run across both spellings. resource_a6 starts at 11 and
     * resource_z6 ends at 36, then resourceA6 continues at 37 up to resourceR6 at 54. resourceS6
     * jumps to 57, leaving 55 and 56 unused, and no name in this family is below 11.
     */
    static public final int resourceA6 = 37;
    /**
     * Single-letter names form three runs. resourceB to resourceI hold 1 to 8, with no resourceA
     * for 0. resourceM to resourceZ hold 0 to 13, and resource_t to resource_z hold 0 to 6. For
     * example, resourceB, resourceN and resource_u are all 1.
     */
    static public final int resourceB = 1;
    static public final int resourceB0 = 21;
    static public final int resourceB3 = 1;
    static public final int resourceB4 = 8;
    static public final int resourceB5 = 2;
    static public final int resourceB6 = 38;
    static public final int resourceC = 2;
    static public final int resourceC0 = 22;
    /**
     * Names ending in 1 restart at 0 here and again at resourceF1, resourceV1, resourceX1,
     * resource_e1, resource_i1 and resource_l1.
     */
    static public final int resourceC1 = 0;
    /**
     * This 0 is shared with resourceE2, resourceY2, resource_c2, resource_s2 and resource_w2. The
     * longest run of names ending in 2 climbs by one from resourceF2 at 1 to resourceU2 at 16.
     */
    static public final int resourceC2 = 0;
    static public final int resourceC4 = 9;
    static public final int resourceC5 = 3;
    static public final int resourceC6 = 39;
    static public final int resourceD = 3;
    static public final int resourceD0 = 23;
    static public final int resourceD1 = 1;
    static public final int resourceD3 = 0;
    static public final int resourceD5 = 4;
    static public final int resourceD6 = 40;
    static public final int resourceE = 4;
    static public final int resourceE0 = 24;
    static public final int resourceE2 = 0;
    static public final int resourceE3 = 1;
    static public final int resourceE5 = 5;
    static public final int resourceE6 = 41;
    static public final int resourceF = 5;
    static public final int resourceF0 = 25;
    static public final int resourceF1 = 0;
    static public final int resourceF2 = 1;
    static public final int resourceF5 = 6;
    static public final int resourceF6 = 42;
    static public final int resourceG = 6;
    static public final int resourceG0 = 26;
    static public final int resourceG1 = 1;
    static public final int resourceG2 = 2;
    static public final int resourceG3 = 0;
    static public final int resourceG5 = 7;
    static public final int resourceG6 = 43;
    static public final int resourceH = 7;
    static public final int resourceH0 = 27;
    static public final int resourceH1 = 2;
    static public final int resourceH2 = 3;
    static public final int resourceH3 = 1;
    static public final int resourceH4 = 0;
    static public final int resourceH5 = 8;
    static public final int resourceH6 = 44;
    static public final int resourceI = 8;
    static public final int resourceI0 = 28;
    static public final int resourceI1 = 3;
    static public final int resourceI2 = 4;
    static public final int resourceI3 = 2;
    static public final int resourceI4 = 1;
    static public final int resourceI5 = 9;
    static public final int resourceI6 = 45;
    static public final int resourceJ0 = 29;
    static public final int resourceJ1 = 4;
    static public final int resourceJ2 = 5;
    static public final int resourceJ4 = 2;
    static public final int resourceJ5 = 10;
    static public final int resourceJ6 = 46;
    static public final int resourceK0 = 30;
    static public final int resourceK1 = 5;
    static public final int resourceK2 = 6;
    static public final int resourceK3 = 0;
    static public final int resourceK4 = 3;
    static public final int resourceK5 = 12;
    static public final int resourceK6 = 47;
    static public final int resourceL0 = 31;
    static public final int resourceL1 = 6;
    static public final int resourceL2 = 7;
    static public final int resourceL3 = 1;
    static public final int resourceL4 = 4;
    static public final int resourceL5 = 14;
    static public final int resourceL6 = 48;
    static public final int resourceM = 0;
    static public final int resourceM0 = 32;
    static public final int resourceM1 = 7;
    static public final int resourceM2 = 8;
    static public final int resourceM3 = 2;
    static public final int resourceM4 = 5;
    static public final int resourceM6 = 49;
    static public final int resourceN = 1;
    static public final int resourceN0 = 33;
    static public final int resourceN1 = 8;
    static public final int resourceN2 = 9;
    static public final int resourceN4 = 6;
    /**
     * resourceN5 restarts the names ending in 5 at 0 after resourceL5 = 14. resourceP5 is 0 as
     * well, and after it resourceQ5 to resourceZ5 count 1 to 10.
     */
    static public final int resourceN5 = 0;
    static public final int resourceN6 = 50;
    static public final int resourceO = 2;
    static public final int resourceO0 = 34;
    static public final int resourceO1 = 9;
    static public final int resourceO2 = 10;
    static public final int resourceO4 = 7;
    static public final int resourceO6 = 51;
    static public final int resourceP = 3;
    static public final int resourceP0 = 35;
    static public final int resourceP1 = 10;
    static public final int resourceP2 = 11;
    static public final int resourceP3 = 0;
    static public final int resourceP5 = 0;
    static public final int resourceP6 = 52;
    static public final int resourceQ = 4;
    static public final int resourceQ0 = 36;
    static public final int resourceQ1 = 11;
    static public final int resourceQ2 = 12;
    static public final int resourceQ3 = 1;
    static public final int resourceQ5 = 1;
    static public final int resourceQ6 = 53;
    static public final int resourceR = 5;
    static public final int resourceR0 = 37;
    static public final int resourceR1 = 12;
    static public final int resourceR2 = 13;
    static public final int resourceR3 = 2;
    static public final int resourceR5 = 2;
    static public final int resourceR6 = 54;
    static public final int resourceS = 6;
    /**
     * resourceS0 is 39 while resourceR0 is 37, so the run that starts at resourceA0 = 20 skips 38.
     * The same run has no resourceV0 and restarts at 0 with resourceW0.
     */
    static public final int resourceS0 = 39;
    /**
     * resourceS1 is 15 while resourceR1 is 12, so 13 and 14 are not used among the names ending in
     * 1. resourceS2 on the next line is 14, which shows that the same letter with different digits
     * does not share a value.
     */
    static public final int resourceS1 = 15;
    static public final int resourceS2 = 14;
    static public final int resourceS5 = 3;
    static public final int resourceS6 = 57;
    static public final int resourceT = 7;
    static public final int resourceT0 = 40;
    static public final int resourceT1 = 16;
    static public final int resourceT2 = 15;
    static public final int resourceT5 = 4;
    static public final int resourceT6 = 58;
    static public final int resourceU = 8;
    static public final int resourceU0 = 41;
    static public final int resourceU2 = 16;
    static public final int resourceU5 = 5;
    static public final int resourceU6 = 59;
    static public final int resourceV = 9;
    static public final int resourceV1 = 0;
    /**
     * resourceV2 jumps to 19 from resourceU2 = 16, leaving 17 and 18 unused in that run;
     * resourceW2 continues at 20.
     */
    static public final int resourceV2 = 19;
    static public final int resourceV5 = 6;
    static public final int resourceV6 = 60;
    static public final int resourceW = 10;
    /**
     * resourceW0 to resourceZ0 hold 0 to 3, the same numbers as resource_g0 to resource_j0 further
     * down, while resource_a0 to resource_c0 hold 14 to 16.
     */
    static public final int resourceW0 = 0;
    static public final int resourceW2 = 20;
    static public final int resourceW5 = 7;
    static public final int resourceW6 = 61;
    static public final int resourceX = 11;
    static public final int resourceX0 = 1;
    static public final int resourceX1 = 0;
    static public final int resourceX5 = 8;
    static public final int resourceX6 = 62;
    static public final int resourceY = 12;
    static public final int resourceY0 = 2;
    static public final int resourceY1 = 1;
    static public final int resourceY2 = 0;
    static public final int resourceY4 = 0;
    static public final int resourceY5 = 9;
    static public final int resourceY6 = 63;
    static public final int resourceZ = 13;
    static public final int resourceZ0 = 3;
    static public final int resourceZ2 = 1;
    static public final int resourceZ4 = 1;
    static public final int resourceZ5 = 10;
    static public final int resourceZ6 = 64;
    static public final int resource_a0 = 14;
    static public final int resource_a1 = 4;
    static public final int resource_a3 = 2;
    static public final int resource_a5 = 2;
    static public final int resource_a6 = 11;
    static public final int resource_b0 = 15;
    static public final int resource_b1 = 5;
    static public final int resource_b5 = 3;
    static public final int resource_b6 = 12;
    /**
     * Only three int constants end in 7: resource_b7, resource_c7 and resource_d7, holding 0, 1
     * and 2.
     */
    static public final int resource_b7 = 0;
    static public final int resource_c0 = 16;
    static public final int resource_c1 = 6;
    static public final int resource_c2 = 0;
    static public final int resource_c3 = 1;
    static public final int resource_c5 = 4;
    static public final int resource_c6 = 13;
    static public final int resource_c7 = 1;
    static public final int resource_d2 = 1;
    static public final int resource_d3 = 2;
    static public final int resource_d5 = 5;
    static public final int resource_d6 = 14;
    static public final int resource_d7 = 2;
    static public final int resource_e1 = 0;
    static public final int resource_e2 = 2;
    static public final int resource_e3 = 3;
    static public final int resource_e5 = 6;
    static public final int resource_e6 = 15;
    static public final int resource_f1 = 1;
    static public final int resource_f3 = 4;
    static public final int resource_f5 = 7;
    static public final int resource_f6 = 16;
    /**
     * resource_g0 starts a run with no gaps that reaches 19 at resource_z0. Because of this,
     * resource_u0 = 14 repeats the value of resource_a0.
     */
    static public final int resource_g0 = 0;
    static public final int resource_g1 = 2;
    /**
     * resource_g3 is 6 while resource_f3 is 4, so 5 is skipped among the lowercase names ending in
     * 3. That run restarts at 0 with resource_l3.
     */
    static public final int resource_g3 = 6;
    static public final int resource_g5 = 8;
    static public final int resource_g6 = 17;
    static public final int resource_h0 = 1;
    static public final int resource_h3 = 7;
    static public final int resource_h5 = 9;
    static public final int resource_h6 = 18;
    static public final int resource_i0 = 2;
    static public final int resource_i1 = 0;
    static public final int resource_i3 = 8;
    static public final int resource_i5 = 10;
    static public final int resource_i6 = 19;
    static public final int resource_j0 = 3;
    static public final int resource_j1 = 1;
    static public final int resource_j3 = 9;
    static public final int resource_j5 = 11;
    static public final int resource_j6 = 20;
    static public final int resource_k0 = 4;
    /**
     * resource_k4, resource_q4 and resource_t4 are all 0. Only the run from resource_t4 keeps
     * counting, up to 6 at resource_z4.
     */
    static public final int resource_k4 = 0;
    static public final int resource_k5 = 12;
    static public final int resource_k6 = 21;
    static public final int resource_l0 = 5;
    static public final int resource_l1 = 0;
    static public final int resource_l3 = 0;
    static public final int resource_l5 = 13;
    static public final int resource_l6 = 22;
    static public final int resource_m0 = 6;
    static public final int resource_m1 = 1;
    static public final int resource_m3 = 1;
    static public final int resource_m5 = 14;
    static public final int resource_m6 = 23;
    static public final int resource_n0 = 7;
    static public final int resource_n1 = 2;
    static public final int resource_n3 = 2;
    static public final int resource_n5 = 15;
    static public final int resource_n6 = 24;
    static public final int resource_o0 = 8;
    static public final int resource_o3 = 3;
    static public final int resource_o5 = 16;
    static public final int resource_o6 = 25;
    static public final int resource_p0 = 9;
    static public final int resource_p3 = 4;
    static public final int resource_p5 = 17;
    static public final int resource_p6 = 26;
    static public final int resource_q0 = 10;
    static public final int resource_q3 = 5;
    static public final int resource_q4 = 0;
    static public final int resource_q5 = 18;
    static public final int resource_q6 = 27;
    static public final int resource_r0 = 11;
    static public final int resource_r3 = 6;
    static public final int resource_r5 = 19;
    static public final int resource_r6 = 28;
    static public final int resource_s0 = 12;
    static public final int resource_s2 = 0;
    static public final int resource_s3 = 7;
    static public final int resource_s5 = 20;
    static public final int resource_s6 = 29;
    static public final int resource_t = 0;
    static public final int resource_t0 = 13;
    static public final int resource_t2 = 1;
    static public final int resource_t3 = 8;
    static public final int resource_t4 = 0;
    static public final int resource_t5 = 21;
    static public final int resource_t6 = 30;
    static public final int resource_u = 1;
    static public final int resource_u0 = 14;
    static public final int resource_u3 = 9;
    static public final int resource_u4 = 1;
    static public final int resource_u5 = 22;
    static public final int resource_u6 = 31;
    static public final int resource_v = 2;
    static public final int resource_v0 = 15;
    static public final int resource_v4 = 2;
    static public final int resource_v5 = 23;
    static public final int resource_v6 = 32;
    static public final int resource_w = 3;
    static public final int resource_w0 = 16;
    static public final int resource_w2 = 0;
    static public final int resource_w4 = 3;
    static public final int resource_w5 = 24;
    static public final int resource_w6 = 33;
    static public final int resource_x = 4;
    static public final int resource_x0 = 17;
    static public final int resource_x2 = 1;
    static public final int resource_x3 = 0;
    static public final int resource_x4 = 4;
    static public final int resource_x5 = 25;
    static public final int resource_x6 = 34;
    static public final int resource_y = 5;
    static public final int resource_y0 = 18;
    static public final int resource_y2 = 2;
    static public final int resource_y3 = 1;
    static public final int resource_y4 = 5;
    static public final int resource_y6 = 35;
    static public final int resource_z = 6;
    static public final int resource_z0 = 19;
    static public final int resource_z2 = 3;
    static public final int resource_z4 = 6;
    /**
     * resource_z5 is 0, while resource_a5 to resource_x5 count 2 to 25 with resource_y5 absent.
     */
    static public final int resource_z5 = 0;
    static public final int resource_z6 = 36;

    // Attribute sets
    static public final int[] attrIdsA = { 2130968639, 2130968646, 2130968647, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130968862, 2130968881, 2130968882, 2130968907, 2130968995, 2130969002, 2130969008, 2130969009, 2130969012, 2130969027, 2130969047, 2130969159, 2130969248, 2130969298, 2130969305, 2130969306, 2130969415, 2130969419, 2130969509, 2130969521 };
    /**
     * Unlike the int constants above, these arrays are read through their fields at run time. A
     * changed array therefore reaches callers without recompiling them. final fixes only which
     * array each field points to, and every reader shares that one instance. This one-element
     * array holds the same number that opens attrIdsX0 and attrIdsQ4.
     */
    static public final int[] attrIdsB = { 16842931 };
    /**
     * This single value also appears in attrIdsE0, attrIdsS0, attrIdsT0, attrIdsV0, attrIdsZ5 and
     * attrIdsB6new2, each time inside a separate array instance.
     */
    static public final int[] attrIdsC = { 16843071 };
    /**
     * The length is 0, so a loop over this array runs no times, and reading index 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    static public final int[] attrIdsD = {  };
    /**
     * The first two values match the first two of attrIdsA, and 2130968995, 2130969419 and
     * 2130969521 are in attrIdsA too. Of the six values, only 2130968760 is absent from attrIdsA.
     */
    static public final int[] attrIdsE = { 2130968639, 2130968646, 2130968760, 2130968995, 2130969419, 2130969521 };
    static public final int[] attrIdsF = { 2130968927, 2130969034 };
    static public final int[] attrIdsG = { 16842994, 2130968698, 2130968699, 2130969146, 2130969147, 2130969244, 2130969375, 2130969377 };
    /**
     * This array holds the same six values in the same order as attrIdsR5, but the two fields are
     * different objects. Comparing them with == gives false, while Arrays.equals gives true.
     */
    static public final int[] attrIdsH = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    /**
     * The second value is also the only element of attrIdsS5 and the first element of attrIdsJ.
     */
    static public final int[] attrIdsI = { 16842960, 16843161 };
    static public final int[] attrIdsJ = { 16843161, 16843849, 16843850, 16843851 };
    static public final int[] attrIdsK = { 16842964, 16843919, 16844096, 2130968907, 2130968928, 2130969136, 2130969137, 2130969408 };
    static public final int[] attrIdsL = { 2130969402, 2130969403, 2130969405, 2130969406 };
    static public final int[] attrIdsM = { 2130969134, 2130969135 };
    static public final int[] attrIdsN = { 16843033, 2130969393, 2130969507, 2130969508 };
    static public final int[] attrIdsO = { 16843074, 2130969503, 2130969504, 2130969505 };
    static public final int[] attrIdsP = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    static public final int[] attrIdsQ = { 16842804, 2130968633, 2130968634, 2130968635, 2130968636, 2130968637, 2130968891, 2130968892, 2130968893, 2130968894, 2130968896, 2130968897, 2130968898, 2130968899, 2130968953, 2130968975, 2130968984, 2130969070, 2130969139, 2130969459, 2130969487 };
    /**
     * This is the longest list. Its two values below 17000000 come first, followed by long runs of
     * consecutive values, such as 2130969570 through 2130969579 at the end.
     */
    static public final int[] attrIdsR = { 16842839, 16842926, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968611, 2130968615, 2130968616, 2130968617, 2130968618, 2130968632, 2130968672, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968701, 2130968702, 2130968715, 2130968724, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968781, 2130968782, 2130968789, 2130968815, 2130968878, 2130968879, 2130968880, 2130968883, 2130968885, 2130968901, 2130968902, 2130968904, 2130968905, 2130968906, 2130969008, 2130969025, 2130969142, 2130969143, 2130969144, 2130969145, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969273, 2130969274, 2130969275, 2130969297, 2130969299, 2130969321, 2130969323, 2130969324, 2130969325, 2130969349, 2130969355, 2130969356, 2130969357, 2130969390, 2130969391, 2130969426, 2130969470, 2130969472, 2130969473, 2130969474, 2130969476, 2130969477, 2130969478, 2130969479, 2130969482, 2130969483, 2130969524, 2130969525, 2130969526, 2130969527, 2130969561, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969579 };
    static public final int[] attrIdsS = { 2130968640, 2130968650, 2130968652, 2130969010, 2130969203, 2130969255, 2130969560 };
    static public final int[] attrIdsA0 = { 16843065, 2130969000, 2130969029, 2130969213, 2130969368, 2130969370, 2130969536, 2130969539, 2130969541 };
    /**
     * This array shares 2130968648 and the trio 2130969266, 2130969268, 2130969269 with attrIdsL0.
     * attrIdsI5 holds the same trio plus 2130969272, which attrIdsL0 also has but this array does
     * not.
     */
    static public final int[] attrIdsJ0 = { 2130968648, 2130968907, 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130969003, 2130969266, 2130969268, 2130969269 };
    static public final int[] attrIdsK0 = { 2130969042 };
    static public final int[] attrIdsL0 = { 16843039, 16843840, 2130968648, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968666, 2130968667, 2130968668, 2130968990, 2130969266, 2130969268, 2130969269, 2130969272, 2130969362, 2130969365 };
    static public final int[] attrIdsD0 = { 2130968620 };
    static public final int[] attrIdsE0 = { 16843071, 16843072, 2130968706, 2130968707, 2130968708, 2130968710, 2130968711, 2130968712, 2130968805, 2130968806, 2130968808, 2130968809, 2130968811 };
    /**
     * It holds 42 values: seven below 17000000, then 35 above 2130000000, ending with the pair
     * also found in attrIdsC5 and three larger values.
     */
    static public final int[] attrIdsF0 = { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968718, 2130968719, 2130968722, 2130968723, 2130968725, 2130968726, 2130968727, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968740, 2130968741, 2130968742, 2130968744, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968919, 2130969001, 2130969013, 2130969017, 2130969332, 2130969362, 2130969365, 2130969372, 2130969484, 2130969488 };
    static public final int[] attrIdsV = { 2130968717, 2130968736, 2130968737, 2130968738, 2130969358, 2130969378, 2130969379 };
    static public final int[] attrIdsD1 = { 2130969030, 2130969032, 2130969033 };
    static public final int[] attrIdsH0 = { 2130968749, 2130968752 };
    static public final int[] attrIdsK1 = { 2130968750, 2130969184, 2130969359 };
    static public final int[] attrIdsO0 = { 2130968764, 2130968765, 2130968813, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968939, 2130968986, 2130969206, 2130969342, 2130969344, 2130969409, 2130969509, 2130969511, 2130969512, 2130969523 };
    static public final int[] attrIdsP0 = { 2130969078, 2130969079 };
    static public final int[] attrIdsQ0 = { 16843173, 16843551, 16844359, 2130968621, 2130969066 };
    static public final int[] attrIdsR0 = { 16843015, 2130968696, 2130968703, 2130968704 };
    /**
     * attrIdsV0 is close to this list, but positions differ. V0 inserts 16843189 and 16843190
     * after 16843072, and 2130968877 after 2130968795, and it lacks this list's final 2130969562.
     * For example, index 13 here is 16843551, while in attrIdsV0 it is 16843189.
     */
    static public final int[] attrIdsS0 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968624, 2130968655, 2130968656, 2130968657, 2130968714, 2130968794, 2130968795, 2130968890, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969238, 2130969239, 2130969283, 2130969291, 2130969545, 2130969547, 2130969562 };
    /**
     * This list shares the long run from 2130969080 to 2130969130 with attrIdsS0 and attrIdsV0,
     * likewise without 2130969122. It ends with 2130969133, which neither of those lists holds.
     */
    static public final int[] attrIdsT0 = { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968655, 2130968656, 2130968657, 2130968714, 2130968791, 2130968794, 2130968795, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130969072, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969133 };
    static public final int[] attrIdsU0 = { 2130968797, 2130969295 };
    static public final int[] attrIdsV0 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968624, 2130968655, 2130968656, 2130968657, 2130968714, 2130968794, 2130968795, 2130968877, 2130968890, 2130968955, 2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969238, 2130969239, 2130969283, 2130969291, 2130969545, 2130969547 };
    static public final int[] attrIdsW0 = { 2130969065, 2130969407 };
    /**
     * This array holds 2130969122, the one value missing from the 2130969080 to 2130969130 run in
     * attrIdsS0, attrIdsT0 and attrIdsV0.
     */
    static public final int[] attrIdsX0 = { 16842931, 2130969075, 2130969076, 2130969077, 2130969122, 2130969131, 2130969132 };
    static public final int[] attrIdsY0 = { 2130968631, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860, 2130968861, 2130968863, 2130968864 };
    static public final int[] attrIdsZ0 = { 2130968629, 2130968630, 2130968654, 2130968767, 2130968895, 2130968989, 2130969389, 2130969491 };
    static public final int[] attrIdsA1 = { 2130968763, 2130968907, 2130968937, 2130969001, 2130969372, 2130969376 };
    static public final int[] attrIdsB1 = { 2130968658, 2130968659 };
    /**
     * This is a different array from attrIdsE0, and only the suffix tells the two names apart. It
     * contains the pair from attrIdsC5 and shares 2130968648 and 2130968649 with attrIdsD4new and
     * attrIdsG6new2.
     */
    static public final int[] attrIdsE0new = { 16842766, 2130968648, 2130968649, 2130968671, 2130968907, 2130968919, 2130968945, 2130968946, 2130969001, 2130969011, 2130969205, 2130969304, 2130969332, 2130969362, 2130969365, 2130969372, 2130969554 };
    static public final int[] attrIdsB2 = { 2130968658 };
    static public final int[] attrIdsS1new = { 2130969056, 2130969140 };
    static public final int[] attrIdsA2 = { 2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982 };
    static public final int[] attrIdsB3new = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968974, 2130968983, 2130968984, 2130968985, 2130969553 };
    static public final int[] attrIdsB5 = { 16843017, 16843264, 2130968987 };
    static public final int[] attrIdsF3 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    static public final int[] attrIdsG3 = { 16843173, 16844052 };
    static public final int[] attrIdsH2new = { 2130968623, 2130968690, 2130968814, 2130968853, 2130969264, 2130969333, 2130969334, 2130969338, 2130969564 };
    static public final int[] attrIdsI5 = { 2130969266, 2130969268, 2130969269, 2130969272 };
    static public final int[] attrIdsJ2new = { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968855, 2130968988, 2130969238, 2130969240, 2130969545, 2130969547 };
    /**
     * attrIdsM2new has the same first 16 values and the same length of 20. This array ends with
     * 2130969566 to 2130969569, while M2new ends with 2130969565 to 2130969568. So index 16 holds
     * 2130969566 here but 2130969565 there.
     */
    static public final int[] attrIdsK2new = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968855, 2130968988, 2130969238, 2130969240, 2130969545, 2130969547, 2130969566, 2130969567, 2130969568, 2130969569 };
    static public final int[] attrIdsL2new = { 2130968855, 2130968890, 2130968988, 2130969063, 2130969240, 2130969283, 2130969286, 2130969287, 2130969288, 2130969289, 2130969381, 2130969545 };
    static public final int[] attrIdsM2new = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968855, 2130968988, 2130969238, 2130969240, 2130969545, 2130969547, 2130969565, 2130969566, 2130969567, 2130969568 };
    static public final int[] attrIdsN2 = { 2130968988, 2130969240, 2130969241, 2130969242, 2130969257, 2130969259, 2130969260, 2130969549, 2130969550, 2130969551 };
    /**
     * Like attrIdsS0 and attrIdsV0, this list leaves out 2130969122 inside the 2130969080 to
     * 2130969130 run. It also leaves out 2130969111, which those lists include.
     */
    static public final int[] attrIdsO5 = { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968655, 2130968656, 2130968657, 2130968714, 2130968794, 2130968795, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969204, 2130969208, 2130969212, 2130969216 };
    static public final int[] attrIdsP4new = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968882, 2130968884, 2130969209, 2130969371 };
    static public final int[] attrIdsQ4 = { 16842931, 16842996, 16842997, 16843137 };
    static public final int[] attrIdsR4new = { 2130969026, 2130969031 };
    static public final int[] attrIdsU3 = { 16843436, 16843437 };
    static public final int[] attrIdsV3 = { 2130968641, 2130968642, 2130968643, 2130968644 };
    static public final int[] attrIdsA4new = { 2130969161, 2130969162, 2130969163, 2130969164, 2130969165 };
    static public final int[] attrIdsB4new = { 16843296 };
    static public final int[] attrIdsD4new = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968648, 2130968649, 2130968822, 2130968907, 2130969012, 2130969014, 2130969015, 2130969016, 2130969018, 2130969019, 2130969332, 2130969362, 2130969365, 2130969410, 2130969411 };
    static public final int[] attrIdsX3 = { 2130968716, 2130969358, 2130969379 };
    static public final int[] attrIdsB6 = { 16843277, 2130968865, 2130968866, 2130968867, 2130968868, 2130969253, 2130969322, 2130969580, 2130969581, 2130969582 };
    static public final int[] attrIdsK4 = { 16843191, 16843192, 16843193, 16843194, 2130969040, 2130969049, 2130969050, 2130969057, 2130969058, 2130969062 };
    static public final int[] attrIdsV4new = { 16843237, 2130968709, 2130968718, 2130968720, 2130968721, 2130968722, 2130969332, 2130969362, 2130969365, 2130969404, 2130969410, 2130969411 };
    /**
     * attrIdsZ4new on the next line has identical contents but is a separate instance. The last
     * value, 2130969555, is also the sole element of attrIdsV5.
     */
    static public final int[] attrIdsW4 = { 2130968703, 2130969555 };
    static public final int[] attrIdsZ4new = { 2130968703, 2130969555 };
    /**
     * This pair appears, in this order, inside attrIdsL0, attrIdsF0, attrIdsE0new, attrIdsD4new,
     * attrIdsV4new, attrIdsD5, attrIdsD6new and attrIdsZ5.
     */
    static public final int[] attrIdsC5 = { 2130969362, 2130969365 };
    /**
     * attrIdsJ5 on the next line differs only in its first value, 16842804 instead of 16843958.
     */
    static public final int[] attrIdsF5 = { 16843958, 16844159, 2130969139 };
    static public final int[] attrIdsJ5 = { 16842804, 16844159, 2130969139 };
    static public final int[] attrIdsN5 = { 2130968751, 2130969064 };
    static public final int[] attrIdsO6 = { 2130969247, 2130969416, 2130969510 };
    static public final int[] attrIdsS6 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    /**
     * Every value of attrIdsS6 except 16843232 also appears here. The opening 16842766 also starts
     * attrIdsS6, attrIdsE0new, attrIdsE6 and attrIdsZ5.
     */
    static public final int[] attrIdsT6 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968590, 2130968608, 2130968610, 2130968622, 2130968798, 2130969018, 2130969019, 2130969256, 2130969369, 2130969529 };
    static public final int[] attrIdsU6 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969303, 2130969412 };
    static public final int[] attrIdsV6 = { 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222 };
    static public final int[] attrIdsW6 = { 2130968624, 2130968890, 2130969237, 2130969239, 2130969283, 2130969545 };
    static public final int[] attrIdsX6 = { 2130969258, 2130969261 };
    static public final int[] attrIdsY6 = { 2130968627, 2130968854, 2130969072, 2130969223, 2130969238, 2130969373 };
    static public final int[] attrIdsZ6 = { 2130968869, 2130969073 };
    static public final int[] attrIdsA5 = { 2130969456, 2130969457, 2130969458 };
    static public final int[] attrIdsB5new = { 2130968648, 2130968907, 2130969039, 2130969044, 2130969045, 2130969048, 2130969060, 2130969061, 2130969062, 2130969069, 2130969210 };
    static public final int[] attrIdsC3new = { 2130968994, 2130969211 };
    static public final int[] attrIdsD5 = { 16842964, 16842973, 16843039, 2130968907, 2130968994, 2130969039, 2130969041, 2130969043, 2130969044, 2130969045, 2130969046, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969059, 2130969062, 2130969210, 2130969362, 2130969365 };
    static public final int[] attrIdsE5 = { 2130968748, 2130969455 };
    static public final int[] attrIdsF5new = { 2130968887, 2130968888, 2130968889, 2130969138, 2130969200, 2130969207, 2130969243, 2130969251, 2130969262, 2130969532, 2130969533, 2130969534 };
    static public final int[] attrIdsG5new = { 16843126, 16843465, 2130969263 };
    static public final int[] attrIdsH4new = { 2130969401 };
    static public final int[] attrIdsI3new = { 16842972, 16843551, 2130969111, 2130969238, 2130969562 };
    /**
     * This single value is also the middle element of attrIdsK1.
     */
    static public final int[] attrIdsJ6 = { 2130969184 };
    static public final int[] attrIdsL6 = { 2130969214, 2130969559 };
    static public final int[] attrIdsM7 = { 2130969265, 2130969271 };
    static public final int[] attrIdsN6 = { 16842948, 16842987, 16842993, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951, 2130969074, 2130969331, 2130969388, 2130969394 };
    static public final int[] attrIdsO7 = { 2130969036 };
    static public final int[] attrIdsP5 = { 2130968665 };
    static public final int[] attrIdsR6 = { 16842970, 16843039, 16843296, 16843364, 2130968753, 2130968790, 2130968873, 2130968991, 2130969020, 2130969071, 2130969318, 2130969319, 2130969346, 2130969347, 2130969413, 2130969423, 2130969563 };
    /**
     * This array holds ten of the eleven values from 2130968817 to 2130968827, without 2130968822,
     * which attrIdsD4new holds.
     */
    static public final int[] attrIdsS7 = { 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827 };
    /**
     * This array contains all seven values from 2130968805 to 2130968811, while attrIdsE0 has five
     * of them and lacks 2130968807 and 2130968810.
     */
    static public final int[] attrIdsD6new = { 2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130969362, 2130969365, 2130969410, 2130969411 };
    static public final int[] attrIdsE6 = { 16842766, 16842788, 16843078, 16843486, 16843487, 2130968992, 2130968993, 2130969067, 2130969068, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969500, 2130969501, 2130969502, 2130969506, 2130969536, 2130969537, 2130969538, 2130969540 };
    static public final int[] attrIdsA6new = { 2130969383, 2130969384, 2130969385 };
    static public final int[] attrIdsG6 = { 16843039, 2130968609, 2130968625, 2130968645, 2130968648, 2130968649, 2130968907, 2130969201 };
    /**
     * The last value, 2130969298, is also found in attrIdsA and attrIdsA6new2.
     */
    static public final int[] attrIdsP6 = { 16842930, 16843126, 16843131, 16843362, 2130969298 };
    static public final int[] attrIdsQ5new = { 16842960, 2130968796 };
    /**
     * This array has the same contents as attrIdsH, but the two fields refer to different objects.
     */
    static public final int[] attrIdsR5 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    static public final int[] attrIdsS5 = { 16843161 };
    static public final int[] attrIdsT5 = { 2130968874 };
    static public final int[] attrIdsU5 = { 16843044, 16843045, 16843074, 2130969374, 2130969392, 2130969424, 2130969425, 2130969427, 2130969497, 2130969498, 2130969499, 2130969535, 2130969542, 2130969543 };
    static public final int[] attrIdsV5 = { 2130969555 };
    static public final int[] attrIdsW5 = { 16842754, 16842994, 16843087 };
    static public final int[] attrIdsX5new = { 2130969428, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969452, 2130969453, 2130969454 };
    static public final int[] attrIdsY5new = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968975, 2130968984, 2130969459, 2130969487 };
    static public final int[] attrIdsM5new = { 2130969485 };
    static public final int[] attrIdsZ5 = { 16842766, 16842906, 16843039, 16843071, 16843088, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915, 2130968916, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968929, 2130968996, 2130968997, 2130968998, 2130968999, 2130969004, 2130969005, 2130969006, 2130969007, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969292, 2130969293, 2130969294, 2130969300, 2130969301, 2130969302, 2130969362, 2130969365, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400, 2130969420, 2130969421, 2130969422 };
    static public final int[] attrIdsZ5new = { 16842804, 2130968917, 2130968918 };
    /**
     * This array shares the consecutive run 2130968799 to 2130968804 with attrIdsA. attrIdsA6new
     * is a different, three-value array despite the similar name.
     */
    static public final int[] attrIdsA6new2 = { 16842927, 16843072, 2130968697, 2130968761, 2130968762, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130969159, 2130969160, 2130969202, 2130969210, 2130969245, 2130969246, 2130969298, 2130969415, 2130969417, 2130969418, 2130969509, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969519, 2130969520 };
    static public final int[] attrIdsB6new2 = { 16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968648 };
    /**
     * All 11 values here appear in attrIdsJ2new in the same order. J2new adds 16843551 in front
     * and six values above 2130000000 at the end.
     */
    static public final int[] attrIdsC6 = { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840 };
    static public final int[] attrIdsD6 = { 16842960, 2130968638, 2130968792, 2130968793, 2130968903, 2130969073, 2130969235, 2130969283, 2130969395, 2130969544, 2130969546 };
    static public final int[] attrIdsE6new2 = { 2130968796, 2130969327, 2130969328, 2130969329, 2130969330 };
    static public final int[] attrIdsF6new2 = { 16842752, 16842970, 2130969267, 2130969270, 2130969489 };
    static public final int[] attrIdsG6new2 = { 16842964, 2130968648, 2130968649 };
    /**
     * This single value also opens attrIdsS0, attrIdsT0, attrIdsV0, attrIdsO5 and attrIdsN6.
     */
    static public final int[] attrIdsH6new2 = { 16842948 };
    /**
     * 16842960 also opens attrIdsI, attrIdsQ5new and attrIdsD6. 16842994 opens attrIdsG and is the
     * second value of attrIdsW5.
     */
    static public final int[] attrIdsI6new2 = { 16842960, 16842994, 16842995 };
}
