/* Placeholder for the Open Measurement service script; it measures nothing. */
