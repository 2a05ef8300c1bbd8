/*
 * Turns a list of selected images into one string and parses such a string back into
 * caller-supplied lists. Each entry is the position, the ">>>" marker and the path, and entries
 * are joined with the longer tag, so "3>>>/a.jpg" and "5>>>/b.jpg" become one string with the tag
 * between them.
 */
package com.dorvaza.enota.pickpics.utils;

import com.dorvaza.enota.pickpics.models.Image;
import com.dorvaza.enota.pickpics.models.ImagePosPath;

import java.util.ArrayList;

public class StringUtils {

    static String tag = "~~~<@@@>~~~";
    static String tag2 = ">>>";

    public static String getSelectedImagePOSPATHString(ArrayList<Image> selectImages) {
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < selectImages.size(); i++) {
            if (i > 0) {
                strBuilder.append(tag);
            }
            strBuilder.append(selectImages.get(i).pos);
            strBuilder.append(tag2);
            strBuilder.append(selectImages.get(i).path);
            // The name follows the path directly with no marker between them, so a parser
            // splitting on ">>>" sees path and name as one piece.
            strBuilder.append(selectImages.get(i).name);
        }
        return strBuilder.toString();
    }

    public static void parsePOSPATHStringToArrayList(String posPathString, ArrayList<ImagePosPath> selectPosPathImages, ArrayList<String> selectStringImages) {
        // An empty string adds nothing; otherwise each entry needs an integer before ">>>", or
        // Integer.valueOf throws NumberFormatException.
        if (!posPathString.isEmpty()) {
            String[] posPath = posPathString.split(tag);
            for (int i = 0; i < posPath.length; i++) {
                String[] splitPosPath = posPath[i].split(tag2);
                int pos = Integer.valueOf(splitPosPath[0]);
                String imagePath = splitPosPath[1];
                ImagePosPath imagePosPath = new ImagePosPath(pos, imagePath);
                // The contains checks keep both lists free of repeats, so parsing again into the
                // same lists adds only new entries.
                if (!selectPosPathImages.contains(imagePosPath)) {
                    selectPosPathImages.add(imagePosPath);
                }
                if (!selectStringImages.contains(imagePath)) {
                    selectStringImages.add(imagePath);
                }
            }
        }
    }

    public static String putSelectedPOSPATHToString(ArrayList<ImagePosPath> selectedImageList) {
        StringBuilder strBUILDER = new StringBuilder();
        for (int i = 0; i < selectedImageList.size(); i++) {
            if (i > 0) {
                strBUILDER.append(tag);
            }
            strBUILDER.append(selectedImageList.get(i).pos);
            strBUILDER.append(tag2);
            strBUILDER.append(selectedImageList.get(i).path);
        }
        return strBUILDER.toString();
    }
}
