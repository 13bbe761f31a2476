# Stand-in for the USB-Blaster with the DE0-Nano behind it, used in place of the program's
# usb_blaster.rb when this folder is in RUBYLIB. It decodes the bytes that jtag.rb writes and
# clocks a simulated TAP of the board's Cyclone IV: a 10-bit IR, IDCODE, USER1 as the 9-bit
# register of the demo's design, and BYPASS for every other instruction.
class USBBlaster
  IDCODE = 0x006
  USER1 = 0x00E

  # the TAP states: the next state with TMS low, with TMS high
  NEXT = {
    RESET: [:IDLE, :RESET], IDLE: [:IDLE, :DRSELECT],
    DRSELECT: [:DRCAPTURE, :IRSELECT], DRCAPTURE: [:DRSHIFT, :DREXIT1],
    DRSHIFT: [:DRSHIFT, :DREXIT1], DREXIT1: [:DRPAUSE, :DRUPDATE],
    DRPAUSE: [:DRPAUSE, :DREXIT2], DREXIT2: [:DRSHIFT, :DRUPDATE], DRUPDATE: [:IDLE, :DRSELECT],
    IRSELECT: [:IRCAPTURE, :RESET], IRCAPTURE: [:IRSHIFT, :IREXIT1],
    IRSHIFT: [:IRSHIFT, :IREXIT1], IREXIT1: [:IRPAUSE, :IRUPDATE],
    IRPAUSE: [:IRPAUSE, :IREXIT2], IREXIT2: [:IRSHIFT, :IRUPDATE], IRUPDATE: [:IDLE, :DRSELECT]
  }

  # the board's TAP, kept across close and open: its state, IR, shift register and its width,
  # the latched USER1 value, the TCK pin and the data bytes left of a byte-mode command
  TAP = { state: :RESET, ir: IDCODE, shift: 0, width: 1, user1: 0, tck: 0, bytes: 0, read: false }

  def open
    @tdo = ''.b
    true
  end

  def close
  end

  def read(n)
    @tdo.slice!(0, n)
  end

  def write(bytes)
    tap = TAP
    bytes.each_byte do |b|
      if tap[:bytes] > 0
        tdo = 0
        8.times { |i| tdo |= clock(0, b[i]) << i }
        @tdo << tdo if tap[:read]
        tap[:bytes] -= 1
      elsif b[7] == 1
        tap[:bytes] = b & 0x3f
        tap[:read] = b[6] == 1
      else
        tdo = tap[:shift] & 1
        clock(b[1], b[4]) if b[0] == 1 && tap[:tck] == 0
        tap[:tck] = b[0]
        @tdo << tdo if b[6] == 1
      end
    end
  end

  # one rising edge of TCK: capture or shift in the state it leaves, update in the one it
  # enters; returns TDO as it was before the edge
  def clock(tms, tdi)
    tap = TAP
    tdo = tap[:shift] & 1
    case tap[:state]
    when :IRCAPTURE then tap[:shift], tap[:width] = 1, 10
    when :DRCAPTURE
      tap[:shift], tap[:width] = case tap[:ir]
                                 when IDCODE then [0x020F30DD, 32]
                                 when USER1 then [tap[:user1], 9]
                                 else [0, 1]
                                 end
    when :IRSHIFT, :DRSHIFT then tap[:shift] = tap[:shift] >> 1 | tdi << (tap[:width] - 1)
    end
    # the states entered that act at once
    case tap[:state] = NEXT[tap[:state]][tms]
    when :RESET then tap[:ir] = IDCODE
    when :IRUPDATE then tap[:ir] = tap[:shift]
    when :DRUPDATE then tap[:user1] = tap[:shift] if tap[:ir] == USER1
    end
    tdo
  end
end
