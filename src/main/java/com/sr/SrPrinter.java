/*
 * Queues receipt-printer commands and sends them over a bound service interface, buffering them
 * while that service is not connected. getInstance() creates the single shared instance and the
 * command deque, then starts and binds the printer service by explicit component name. Each print
 * or setting method wraps its call in a Runnable, appends it to the deque, and drains the deque in
 * order while the interface is non-null. onServiceConnected drains any backlog, and
 * onServiceDisconnected clears the interface and flags that the next getInstance() call must bind
 * again. getInstance() has to run before any command method, since the deque is created only
 * there.
 */
package com.sr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

import recieptservice.com.recieptservice.PrinterInterface;

public class SrPrinter {
    /**
     * FIFO of pending commands shared by all callers; a command that finds no interface pushes
     * itself back to the front so the order is kept.
     */
    static Deque<Runnable> deque;
    /**
     * Volatile so a value set by the service callback is seen by threads that drain the deque.
     */
    static volatile PrinterInterface printerInterface;
    /**
     * Set on disconnect and cleared once getInstance() has issued a new bind.
     */
    static boolean reconnect;
    static SrPrinter srPrinter;

    /**
     * A single static connection is used for every bind, so the first and any later binds all
     * deliver the interface through these callbacks.
     */
    static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerInterface = PrinterInterface.Stub.asInterface(service);
            // Commands queued while disconnected are sent here as soon as the binder arrives,
            // oldest first.
            synchronized (deque){
                while (printerInterface != null && !deque.isEmpty()) {
                    deque.poll().run();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A command that is polled just as this runs reads the interface once; if it is null
            // the command goes back to the front of the queue for the next connection.
            printerInterface = null;
            // Nothing rebinds on its own; the rebind happens on the next getInstance() call.
            reconnect = true;
        }
    };

    /**
     * Synchronized so concurrent first calls create one instance and one deque, and so a pending
     * rebind is issued only once.
     */
    public synchronized static SrPrinter getInstance(Context context){
        if (srPrinter != null){
            if (reconnect){
                Intent intent = new Intent();
                // The service is addressed by explicit package and class name, so the intent
                // reaches that one component.
                intent.setClassName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService");
                context.startService(intent);
                // The interface arrives asynchronously through serviceConnection, so commands sent
                // right after this call are queued until it does.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // Cleared after the bind is issued, so later calls skip rebinding until another
                // disconnect sets it again.
                reconnect = false;
            }
            return srPrinter;
        }

        // Both static fields are created together on the first call; an existing instance is
        // returned unchanged apart from the rebind.
        srPrinter = new SrPrinter();
        deque = new LinkedBlockingDeque<>();
        Intent intent = new Intent();
        intent.setClassName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService");
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return srPrinter;
    }

    /**
     * The byte array is passed to the service unchanged.
     */
    public void printEpson(final byte[] data){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                // The interface is read once into a local, so the null check and the remote call
                // use the same reference even if a disconnect clears the field in between.
                PrinterInterface p = printerInterface;
                if (p == null) {
                    // Going back to the front, not the back, keeps it ahead of later commands; the
                    // drain loop then sees the null interface and stops, so it does not spin.
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.printEpson(data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Draining under the deque's lock lets only one thread send at a time, so commands go out
        // in queue order. Example: with [A, B] queued and the service dropping before A runs, A is
        // put back and the loop exits, leaving [A, B] for the next connection.
        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * Queues text for the service; the same queue-then-drain pattern as printEpson applies.
     */
    public void printText(final String text){

        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.printText(text);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * Queues a bitmap print through the same deque.
     */
    public void printBitmap(final Bitmap pic){

        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.printBitmap(pic);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }
    /**
     * The bitmap and a trailing newline go out from one Runnable, so no other queued command can
     * land between them; if the first call fails, the newline is skipped.
     */
    public void printBitmapImmediately(final Bitmap pic){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.printBitmap(pic);
                    p.printText("\n");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * The four values go to the service as given; this class checks none of them.
     */
    public void printBarCode(final String data, final int symbology, final int height, final int width){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.printBarCode(data, symbology, height, width);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * Data and both integers go to the service as given.
     */
    public void printQRCode(final String data, final int modulesize, final int errorlevel){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.printQRCode(data, modulesize, errorlevel);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * Settings commands share the queue with print commands, so a setting applies in the order it
     * was queued, relative to the prints.
     */
    public void setAlignment(final int alignment){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.setAlignment(alignment);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * The float goes to the service unchanged when the command is drained.
     */
    public void setTextSize(final float textSize){

        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.setTextSize(textSize);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * The line count goes to the service as given.
     */
    public void nextLine(final int line){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.nextLine(line);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * The three arrays are captured by reference and read when the command runs, which may be
     * after this call returns if the service is not yet bound.
     */
    public void printTableText(final String[] text, final int[] weight, final int[] alignment){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.printTableText(text, weight, alignment);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }

    /**
     * Queued like the other settings, so it affects prints queued after it.
     */
    public void setTextBold(final boolean bold){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.setTextBold(bold);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }
    /**
     * The value goes to the service unchanged.
     */
    public void setDark(final int value){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.setDark(value);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }
    /**
     * Queued in order with the surrounding print commands.
     */
    public void setLineHeight(final float lineHeight){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.setLineHeight(lineHeight);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }
    /**
     * Queued with the other settings; the flag goes to the service as given.
     */
    public void setTextDoubleWidth(final boolean enable){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.setTextDoubleWidth(enable);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }
    /**
     * Same pattern as setTextDoubleWidth.
     */
    public void setTextDoubleHeight(final boolean enable){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.setTextDoubleHeight(enable);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }
    /**
     * Data and both integers go to the service as given.
     */
    public void printPDF417Code(final String data, final int modulesize, final int errorlevel){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.printPDF417Code(data, modulesize, errorlevel);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }
    /**
     * The string goes to the service unchanged, in queue order with the other commands.
     */
    public void setCode(final String code){

        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.setCode(code);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }


    /**
     * Same queuing as printBarCode; the arguments go to the service as given.
     */
    public void print128BarCode(final String data, final int type, final int height, final int width){
        deque.addLast(new Runnable() {
            @Override
            public void run() {
                PrinterInterface p = printerInterface;
                if (p == null) {
                    deque.addFirst(this);
                    return;
                }
                try {
                    p.print128BarCode(data, type, height, width);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        synchronized (deque){
            while (printerInterface != null && !deque.isEmpty()) {
                deque.poll().run();
            }
        }
    }
}
