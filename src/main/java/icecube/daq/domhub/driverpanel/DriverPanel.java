/*
 * Shows a Swing window that polls the DOM Hub driver once a second and shows which cards, wire
 * pairs and DOMs it reports. updateDriverInfo asks DHDriverFactoryImpl for the factory and a
 * CardDriver per card, then sets the radio buttons, enables each DOM button and fills the
 * isPlugged and isPowered flags. A click on a DOM button reaches actionPerformed, which finds the
 * button's card and pair and has reportDOMInfo print that DOM's cached flags in the status area.
 * Polling and clicks both run on the Swing event thread, so the flag arrays are written and read
 * on one thread.
 */
package icecube.daq.domhub.driverpanel;

import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.driver.CardDriver;
import icecube.daq.domhub.driver.DHDriverFactory;
import icecube.daq.domhub.driver.DHDriverFactoryImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * The frame listens to its own DOM buttons, so every DOM click arrives at actionPerformed below.
 */
public class DriverPanel extends JFrame implements ActionListener {

    int numCards = 8;
    int domsPerCard = 8;
    int pairsPerCard = 4;

    /**
     * Indexed [card][pair][0 for DOM A, 1 for DOM B]; the driver is queried per pair, so both DOMs
     * of a pair always get the same value.
     */
    boolean[][][] isPlugged   = new boolean[numCards][pairsPerCard][2];
    boolean[][][] isPowered   = new boolean[numCards][pairsPerCard][2];

    JLabel[]         cardText = new JLabel[numCards];
    /**
     * One button per DOM, indexed [card][pair]; with 8 cards and 4 pairs that is 32 buttons for A
     * and 32 for B.
     */
    JButton[][]  domAText   = new JButton[numCards][pairsPerCard];
    JButton[][]  domBText   = new JButton[numCards][pairsPerCard];

    /**
     * One row with one column per card, so each card's panel forms a vertical strip.
     */
    JPanel         secondPanel   = new JPanel( new GridLayout(1, numCards) );
    JPanel[]       cardPanel     = new JPanel[numCards];
    Border         blackLine     = BorderFactory.createLineBorder(Color.gray);

    /**
     * Both radio buttons go into one ButtonGroup, and updateDriverInfo sets them; they show driver
     * state and take no part in the logic.
     */
    JRadioButton driverThereButton    = new JRadioButton(
                                     "Driver is present");
    JRadioButton driverNotThereButton = new JRadioButton(
                                     "Driver is NOT present");

    /**
     * Three rows: which DOM was clicked, its plugged state and its powered state.
     */
    JPanel statusArea = new JPanel( new GridLayout(3, 1) );
    JLabel statusLabel   = new JLabel("  ");
    JLabel pluggedStatus = new JLabel(" ");
    JLabel poweredStatus = new JLabel(" ");


    public DriverPanel()
    {
        setTitle("DOM Hub Driver Panel");
        Container contentPane = getContentPane();

        ButtonGroup group = new ButtonGroup();
        group.add( driverThereButton );
        group.add( driverNotThereButton );

        // Zero rows means the grid grows as needed, so the two radio buttons stack in one column.
        JPanel firstPanel = new JPanel( new GridLayout(0, 1) );
        firstPanel.add( driverThereButton );
        firstPanel.add( driverNotThereButton );

        for( int icard = 0; icard < numCards; icard++ )
        {
            cardPanel[icard] = new JPanel();
            cardPanel[icard].setLayout( new BoxLayout(cardPanel[icard], 
                                                     BoxLayout.Y_AXIS) );

            // Label reads e.g. "Card 3   "; it starts disabled and is enabled only when the driver
            // reports the card.
            cardText[icard] = new JLabel(new StringBuffer().append("Card ").
                                         append(icard).append("   ").
                                         toString());
            cardText[icard].setEnabled(false);
            cardPanel[icard].add( cardText[icard] );

            for( int ipair = 0; ipair < pairsPerCard; ipair++ )
            {

                // Button text is the pair number and side, e.g. "2 A  " for pair 2, DOM A.
                domAText[icard][ipair] = 
                        new JButton(new StringBuffer().append(ipair).
                                    append(" A  ").toString());
                domBText[icard][ipair] = 
                        new JButton(new StringBuffer().append(ipair).
                                    append(" B  ").toString());

                cardPanel[icard].add( domAText[icard][ipair] );
                cardPanel[icard].add( domBText[icard][ipair] );

                domAText[icard][ipair].addActionListener( this );
                domBText[icard][ipair].addActionListener( this );

            } // ipair loop

            cardPanel[icard].setBorder(blackLine);
            secondPanel.add( cardPanel[icard] );

        } // icard loop

        statusArea.add( statusLabel );
        statusArea.add( pluggedStatus );
        statusArea.add( poweredStatus );

        contentPane.add(firstPanel, BorderLayout.NORTH);
        contentPane.add(secondPanel, BorderLayout.CENTER);
        contentPane.add(statusArea, BorderLayout.SOUTH );


        // First poll runs before the timer starts, so the window opens with real driver state
        // rather than all cards disabled.
        updateDriverInfo();

        // Updates information on the configured I/O cards every second
        Timer timer = new Timer( 1000, new ActionListener()
            {
                 public void actionPerformed( ActionEvent evt ) {
                      updateDriverInfo();
                 }
            });
        timer.start();



        
        addWindowListener ( new WindowExitListener(this) );

        // Packing before setLocation and setVisible sizes the frame to its content before it is
        // shown.
        pack();
        setLocation(200, 200);
        setVisible(true);
    }


/**
 *  Main method.  Just creates a DriverPanel
 *  instance.
 */
    public static void main(String[] args)
    {
        // Must be called before the frame is built, since only frames created afterwards get the
        // decorated look.
        JFrame.setDefaultLookAndFeelDecorated(true);
        new DriverPanel();
    }


/**
 * Method updates info for each card
 */
    private void updateDriverInfo()
    {

        // Starts true and becomes false if getting the factory throws, or on any card exception
        // other than "card not present".
        boolean foundDriver = true;
        int     icard       = 0;
        
        // Cache the info we'll need to potentially access

        CardDriver[]  cardDrivers    = new CardDriver[numCards];
        // Each entry is set to true, then overwritten by the result for its card.
        boolean[]     cardThere      = new boolean[numCards];


        // First try and see if a driver instance is here at all,
        // by loading the driver hierarchy and looking for an exception.

        DHDriverFactory factory = null;
        try
        {
            // Any exception here, checked or not, is taken to mean no driver is loaded.
            factory = DHDriverFactoryImpl.getInstance();
        }
        catch( Exception e ) // if no driver exists, no point in continuing
        {
            foundDriver = false;
        } 

        // Cache all the config'd CardDriver instances

        if( foundDriver )
        {
            for( icard = 0; icard < numCards; icard++ )
            {
                cardThere[icard] = true;
                try
                {
                    // A null return and a "card not present" exception both mark the card absent;
                    // the loop moves on to the next card.
                    cardDrivers[icard] = factory.getCardDriver(icard);
                    // The factory gives null for a card that is not configured.
                    cardThere[icard] = (cardDrivers[icard] != null);
                }
                catch( DHDriverException e )
                {
                    // Only this exact message marks a single absent card; any other
                    // DHDriverException breaks the loop, and the branch below then disables every
                    // card.
                    if( !e.getMessage().equals("card not present") )
                    {
                        // Any other problem with the driver hierarchy
                        // means we need to bail.

                        foundDriver = false;
                        break;
                    }
                    else
                    {
                        cardThere[icard] = false;
                    }
                }

            } // icard loop
        }

        // If we have a driver instance, activate everything config'd

        if( foundDriver )
        {
            // Disabling the unselected radio button keeps it from being clicked into a state that
            // contradicts the driver.
            driverNotThereButton.setSelected(false);
            driverNotThereButton.setEnabled(false);
            driverThereButton.setSelected(true);
            driverThereButton.setEnabled(true);

            for( icard = 0; icard < numCards; icard++ )
            {

                if( cardThere[icard] )
                {
                    cardText[icard].setEnabled(true);
                    for( int ipair = 0; ipair < pairsPerCard; ipair++ )
                    {
                        boolean channelThere = false;
                        try
                        {
                            channelThere = cardDrivers[icard].
                                    isChannelCabled( ipair );
                        }
                        catch( DHDriverException e )
                        {
                            // A failed cable query counts as no cable, so both DOMs of the pair
                            // are greyed out below.
                            channelThere = false;
                        }
                        // A pair's DOM buttons can be clicked only while the driver reports a
                        // cable on that pair.
                        domAText[icard][ipair].setEnabled(channelThere);
                        domBText[icard][ipair].setEnabled(channelThere);
                        isPlugged[icard][ipair][0] = channelThere;
                        isPlugged[icard][ipair][1] = channelThere;

                        boolean poweredOn = false;
                        try
                        {
                            poweredOn = cardDrivers[icard].
                                        isChannelPowerOn( ipair );
                        }
                        catch( DHDriverException e )
                        {
                            // A failed power query disables the pair's buttons even when the cable
                            // query succeeded, though isPlugged keeps the cable result.
                            domAText[icard][ipair].setEnabled(false);
                            domBText[icard][ipair].setEnabled(false);
                            poweredOn = false;
                        }
                        isPowered[icard][ipair][0] = poweredOn;
                        isPowered[icard][ipair][1] = poweredOn;
                    } // ipair loop
                }
                else
                {
                    // Make sure we disable everything not there
                    cardText[icard].setEnabled(false);
                    // The flags for an absent card keep their old values; disabled JButtons fire
                    // no action events, so reportDOMInfo cannot show them.
                    for( int ipair = 0; ipair < pairsPerCard; ipair++ )
                    {
                        domAText[icard][ipair].setEnabled(false);
                        domBText[icard][ipair].setEnabled(false);
                    }
                }
            } // icard loop
        }

        // If there is no driver instance, just deactivate everything

        else
        {
            driverNotThereButton.setSelected(true);
            driverNotThereButton.setEnabled(true);
            driverThereButton.setSelected(false);
            driverThereButton.setEnabled(false);

            // Stored flags are left unchanged here too; only the controls are disabled.
            setCardsDisabled();
        }
    }


/**
 *  Disables all card sub-components on the UI
 */
    private void setCardsDisabled()
    {
        // Resets every card label and all 64 DOM buttons to disabled, whatever their state was.
        for( int icard = 0; icard < numCards; icard++ )
        {
            cardText[icard].setEnabled(false);

            for( int ipair = 0; ipair < pairsPerCard; ipair++ )
            {
                domAText[icard][ipair].setEnabled(false);
                domBText[icard][ipair].setEnabled(false);
            }
        }
    }


/**
 *  Responds to something being clicked on in the panel
 */
    public void actionPerformed( ActionEvent e )
    {
        // The source is compared with each DOM button in turn; a match gives the card, pair and
        // side to report.
        Object source = e.getSource();

        for( int icard = 0; icard < numCards; icard++ )
        {
            for( int ipair = 0; ipair < pairsPerCard; ipair++ )
            {
                if( source.equals( domAText[icard][ipair] ) )
                {
                    reportDOMInfo( icard, ipair, 'A' );
                }
                else if( source.equals( domBText[icard][ipair] ) )
                {
                    reportDOMInfo( icard, ipair, 'B' );
                }
            }
        }
    }


/**
 *  top level status report
 */
    private void reportDOMInfo( int icard, int ipair, char ab )
    {
        // E.g. card 3, pair 1, DOM B gives "Status info for card 3, wire pair 1, DOM B".
        statusLabel.setText(
                        new StringBuffer().append("Status info for card ").
                        append(icard).append(", wire pair ").
                        append(ipair).append(", DOM ").
                        append(ab).
                        toString());

        // 'A' maps to index 0 and any other character to index 1.
        if( isPowered[icard][ipair][((ab == 'A') ? 0 : 1)] )
            poweredStatus.setText("Powered ON");
        else
            poweredStatus.setText("Powered OFF");

        if( isPlugged[icard][ipair][((ab == 'A') ? 0 : 1)] )
            pluggedStatus.setText("Plugged in");
        else
            pluggedStatus.setText("Not plugged in");
    }

}
