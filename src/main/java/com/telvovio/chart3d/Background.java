package com.telvovio.chart3d;

import com.telvovio.Messages;

import java.io.Serializable;

import javax.media.j3d.Group;
import javax.vecmath.Color3f;

/**
 * A Background is the ChartObject that specifies the non-3D
 * areas of the chart.
 * <p>
 * Backgrounds support the FillColor.
 * For Java3D backgrounds, only the color information is used.
 */
public class Background extends ChartNode3D implements Serializable
{
   private final static int check = Messages.check(1);

   private static final long serialVersionUID = -5015857792701447102L;

   /**
    * Background Constructor
    * Instantiates a default Background object with no specified visual 
    * properties.
    * 
    * @param chartThis The Chart3d parent for this Background object.
    */
    public Background(Chart3D chartThis)
    { 
    	super(chartThis); 
    }

    /*
     * Add the background to the scene graph.
     * Note: this is an internal method and not part of the user interface. 
     * @param branch       the Group to add the background to.
     */
    @Override
	public void addToSceneGraph(Group branch)
    {

		if (getPaint() == false)
		    return;

		// Get the background color.
		javax.media.j3d.Background chartBackground;
		// The name is fully qualified because this class is also called Background.
		chartBackground = new javax.media.j3d.Background();
		chartBackground.setColor(new Color3f(getFillColor()));
		// A Java3D Background is applied only while the view lies inside its application bounds.
		chartBackground.setApplicationBounds(getBoundingSphere());
		branch.addChild(chartBackground);
		
    }
}
