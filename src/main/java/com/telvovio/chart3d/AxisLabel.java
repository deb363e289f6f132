package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;
import java.text.Format;

import javax.media.j3d.Group;

/**
 * AxisLabel is a ChartNode3D that represents major tick labels
 * that appears outside of an Axis3D object's axis line.
 * <p>
 * AxisLabel objects can be customized with these inherited attributes:
 * TextColor, FontName, FontStyle, FontSize labels.
 * <p>
 * AxisLabel objects can also be visually adjusted with the attribute: "Labels".
 * 
 */
public class AxisLabel extends ChartNode3D implements Serializable
{
   private final static int check = Messages.check(1);
   
   private static final long serialVersionUID = -5165565362572224134L;

   /**
    * AxisLabel Constructor
    * Instantiates a default AxisLabel object with no specified visual
    * properties.
    * 
    * @param axisThis This AxisLabel's parent object (an Axis3D instance).
    */
   public AxisLabel(Axis3D axisThis) {
      super(axisThis);
   }

   /*
    * Add this object to the scene graph.
    * This is an internal method and not part of the user interface.
    * @param branch   the group to add to.
    */
   @Override
   public void addToSceneGraph(Group branch) {

      if (!getPaint()) {
         return;
      }

      float tickLength = (float) getTickLength();

      // Text anchors passed to Text.text
      int xAnchor = 1;
      int yAnchor = 1;

      // Get the axes into local variables.
      Axis3D axisThis = (Axis3D) getParent();
      AxisXYZ axisXYZ = (AxisXYZ) axisThis.getParent();
      
      Axis3D axisX = axisXYZ.getAxisX();
      Axis3D axisY = axisXYZ.getAxisY();
      Axis3D axisZ = axisXYZ.getAxisZ();

      double[] xWindow = axisX.getWindow();
      double[] yWindow = axisY.getWindow();
      double[] zWindow = axisZ.getWindow();
      

      // Get the major ticks.
      double[] majorTicks = axisThis.getTicks();

      // Get the labels.
      int numLabels = majorTicks.length;
      Format f = getTextFormat();
      String[] labels = getLabels();
      if (labels == null) {
         labels = new String[numLabels];
         for (int i = 0; i < numLabels; i++) {
            labels[i] = f.format(new Double(majorTicks[i]));
         }
      } else {
         numLabels = labels.length;
      }

      // Position (one label at a time in x).
      double x0;
      double y0;
      double z0;
      double vecT[] = new double[3];

      for (int j = 0; j < numLabels; j++) {

         // Initialize x, y, and z.
         x0 = xWindow[0];
         y0 = yWindow[0];
         z0 = zWindow[0];

         // Calculate the label in x.
         switch (axisThis.getType()) {
            case 1: // x-axis
               x0 = majorTicks[j];
               break;
            case 2: // y-axis
               y0 = majorTicks[j];
               break;
            case 3: // z-axis
               y0 = yWindow[1];
               z0 = majorTicks[j];
         }

         // Get the position.
         axisXYZ.mapUserToCube(x0, y0, z0, vecT);

         // Calculate the labels.
         switch (axisThis.getType()) {
            case 1: // x-axis
               xAnchor = 1;
               // Offsets are in cube units scaled by tick length, pushing each label away from its
               // axis line.
               vecT[1] -= 0.08 * tickLength;
               break;
            case 2: // y-axis
               xAnchor = 2;
               vecT[0] -= 0.08 * tickLength;
               // The last y label, and the first z label below, get an extra half-size shift in y.
               if (j == majorTicks.length - 1) {
                  vecT[1] -= 0.04 * tickLength;
               }
               break;
            case 3: // z-axis
               xAnchor = 2;
               vecT[0] -= 0.08 * tickLength;

               if (j == 0) {
                  vecT[1] += 0.04 * tickLength;
               }
         }

         // Add the text.
         Text.text(branch, this, labels[j], xAnchor, yAnchor, vecT); 
      }
   }
   
   /**
    * Set the tick Labels.
    *
    * @param labels A String array containing Labels (one for each major tick).
    */
   public void setLabels (String[] labels) {
      setAttribute("Labels", labels);
      
      // Set the number of tick labels to be the same as the number of labels.
      getParent().setNumber(labels.length);
   }

   /**
    * Get the Labels.
    *
    * @return Labels (one for each major tick).
    */
    public String[] getLabels () {
      String[] labels = null;
      Object temp = getAttribute("Labels");
      // A value that is not a String[] is treated as no labels.
      if (temp != null) {
         if (temp instanceof String[])
            labels = (String[]) temp;
      }
      return labels;
   }
}
